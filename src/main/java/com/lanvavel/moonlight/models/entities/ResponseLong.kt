/*
 * A meta and error envelope carrying a non-null Long payload that defaults to 0L, with Gson
 * annotations for the JSON keys. A leading int flags each optional part before its fields, and the
 * long comes last. The private constructor reads the same sequence, and CREATOR hands it to the
 * framework.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ResponseLong(
    @field:SerializedName("meta")
    @field:Expose
    override val meta: Meta? = null,
    @field:SerializedName("error")
    @field:Expose
    override val error: Error? = null,
    @field:SerializedName("data")
    @field:Expose
    override val data: Long = 0L
) : AbstractResponse<Long>(), Parcelable {
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) Meta.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) Error.CREATOR.createFromParcel(parcel) else null,
        parcel.readLong()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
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

        // The payload is written as a long, not an int, so the constructor must read it with
        // readLong to stay aligned.
        parcel.writeLong(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResponseLong> {
        override fun createFromParcel(parcel: Parcel): ResponseLong {
            return ResponseLong(parcel)
        }

        override fun newArray(size: Int): Array<ResponseLong?> {
            return arrayOfNulls(size)
        }
    }
}
