/*
 * A Parcelable data class that Gson fills from the "code" and "message" keys.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * An error as the server sends it. The code is an [ErrorSpecificCode.detailedCode], or "0" for an
 * error raised on the device.
 */
data class Error(
    @SerializedName("code") val code: String = "",
    @SerializedName("message") val message: String = ""
) : Parcelable {

    /**
     * The code is written first and the message second. The creator reads them in that order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(message)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Error> {
        /**
         * Both strings are written from non-null fields, so !! holds.
         */
        override fun createFromParcel(parcel: Parcel) = Error(parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int): Array<Error?> = arrayOfNulls(size)
    }
}
