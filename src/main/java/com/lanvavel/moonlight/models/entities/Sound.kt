/*
 * Parcels a sound by hand as its id, its security and its nullable type.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * A sound effect, stored as "<type>/<id>-<security>.mp3".
 */
data class Sound(
    val id: Int = 0,
    val security: String = "",
    val type: String? = null
) : Parcelable {

    /**
     * Reads in writeToParcel's order. security is asserted non-null, while type may come back null
     * because writeString stores a null marker.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString()!!, parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(security)
        parcel.writeString(type)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Sound> {
        override fun createFromParcel(parcel: Parcel) = Sound(parcel)

        override fun newArray(size: Int): Array<Sound?> = arrayOfNulls(size)
    }
}
