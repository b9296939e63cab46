package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents a picture in the album.
 *
 * @property episode The episode associated with the picture.
 * @property ending The ending associated with the picture.
 * @property unlockedPicture The unlocked picture.
 */
data class AlbumPicture(
    val episode: Episode = Episode(),
    val ending: String = "",
    val unlockedPicture: Picture? = Picture(),
) : Parcelable {
    constructor(parcel: Parcel) : this(
        Episode.CREATOR.createFromParcel(parcel),
        parcel.readString()!!,
        if (parcel.readInt() != 0) Picture.CREATOR.createFromParcel(parcel) else null
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Episode fields come first with no flag, which matches the constructor's unconditional
        // read.
        episode.writeToParcel(parcel, 0)
        parcel.writeString(ending)
        // unlockedPicture is nullable despite its Picture() default. A 1 flag comes before its
        // fields, and null writes a lone 0.
        unlockedPicture?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<AlbumPicture> {
        override fun createFromParcel(parcel: Parcel): AlbumPicture {
            return AlbumPicture(parcel)
        }

        override fun newArray(size: Int): Array<AlbumPicture?> {
            return arrayOfNulls(size)
        }
    }
}
