/*
 * Parcels an illustration by hand as two ints followed by two strings.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * An illustration; its image is found by id, format, security and version.
 */
data class Picture(
    val id: Int = 0,
    val version: Int = 0,
    val format: String = "",
    val security: String = ""
) : Parcelable {

    /**
     * Reads the fields in the exact order writeToParcel writes them: id, version, format,
     * security. Changing the order in one place but not the other shifts every later field.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readString()!!, parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(version)
        // format and security are never null here, so the reading constructor's !! holds for what
        // this writes.
        parcel.writeString(format)
        parcel.writeString(security)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Picture> {
        override fun createFromParcel(parcel: Parcel) = Picture(parcel)

        override fun newArray(size: Int): Array<Picture?> = arrayOfNulls(size)
    }
}
