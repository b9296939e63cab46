/*
 * Pairs a Picture with four appearance labels, each "no" by default, and parcels them in a fixed
 * order: the Picture's own data first, then hair type, hair colour, eyes colour and body colour.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

data class PlayerPicture(
    val picture: Picture = Picture(),
    val hairTypeLabel: String = "no",
    val hairColorLabel: String = "no",
    val eyesColorLabel: String = "no",
    val bodyColorLabel: String = "no"
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        Picture.createFromParcel(parcel),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        picture.writeToParcel(parcel, 0)
        parcel.writeString(hairTypeLabel)
        parcel.writeString(hairColorLabel)
        parcel.writeString(eyesColorLabel)
        parcel.writeString(bodyColorLabel)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlayerPicture> {
        override fun createFromParcel(parcel: Parcel): PlayerPicture {
            return PlayerPicture(parcel)
        }

        override fun newArray(size: Int): Array<PlayerPicture?> {
            return arrayOfNulls(size)
        }
    }
}
