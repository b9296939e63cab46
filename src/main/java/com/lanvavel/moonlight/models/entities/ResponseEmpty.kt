/*
 * A meta and error envelope whose payload is a nullable string, mapped from the JSON keys by Gson.
 * writeToParcel sends a presence int before meta and before error, then the string. The private
 * constructor reads them back in the same order, and CREATOR exposes it to the framework.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ResponseEmpty(
    @field:SerializedName("meta")
    @field:Expose
    override val meta: Meta? = null,
    @field:SerializedName("error")
    @field:Expose
    override val error: Error? = null,
    @field:SerializedName("data")
    @field:Expose
    override val data: String? = null
) : AbstractResponse<String>(), Parcelable {
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) Meta.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) Error.CREATOR.createFromParcel(parcel) else null,
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Meta and error are written with flags 0, whatever flags the caller passed.
        if (meta != null) {
            parcel.writeInt(1)
            meta.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        if (error != null) {
            parcel.writeInt(1)
            error.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        // writeString accepts null, so readString in the constructor restores a null payload as
        // null.
        parcel.writeString(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResponseEmpty> {
        override fun createFromParcel(parcel: Parcel): ResponseEmpty {
            return ResponseEmpty(parcel)
        }

        override fun newArray(size: Int): Array<ResponseEmpty?> {
            return arrayOfNulls(size)
        }
    }
}
