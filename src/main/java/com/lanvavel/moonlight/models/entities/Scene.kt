/*
 * Parcels the scene by hand as its single int id.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * The dialog scene an actor plays in.
 */
data class Scene(
    val id: Int = 0
) : Parcelable {

    /**
     * Reads back the one int writeToParcel writes; any new field must be added at the same
     * position in both.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Scene> {
        override fun createFromParcel(parcel: Parcel) = Scene(parcel)

        override fun newArray(size: Int): Array<Scene?> = arrayOfNulls(size)
    }
}
