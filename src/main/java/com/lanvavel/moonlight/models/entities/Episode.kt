/*
 * A Parcelable data class written as id, number, name and read back in that order.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * An episode of the story, numbered from 1.
 */
data class Episode(
    val id: Int = 0,
    val number: Int = 0,
    val name: String = ""
) : Parcelable {

    /**
     * The read order must match writeToParcel. The !! holds because name is written from a
     * non-null String.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(number)
        parcel.writeString(name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Episode> {
        override fun createFromParcel(parcel: Parcel) = Episode(parcel)

        override fun newArray(size: Int): Array<Episode?> = arrayOfNulls(size)
    }
}
