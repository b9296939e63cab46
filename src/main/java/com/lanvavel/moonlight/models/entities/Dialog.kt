/*
 * Pairs an int id with a response string, parcelled as the int followed by the string, and rebuilt
 * by the Creator in that same order.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

data class Dialog(
        var id: Int = 0,
        var response: String = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(response)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Dialog> {
        override fun createFromParcel(parcel: Parcel) = Dialog(
                parcel.readInt(),
                parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<Dialog>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Dialog> = Creator()
    }
}
