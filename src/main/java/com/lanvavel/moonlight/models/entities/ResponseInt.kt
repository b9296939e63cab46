/*
 * A meta and error envelope with a non-null Int payload that defaults to 0, with Gson annotations
 * naming the JSON keys. The parcel holds a presence marker plus fields for meta, the same for
 * error, then the raw int. The private constructor reads them in that order.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ResponseInt(
    @field:SerializedName("meta")
    @field:Expose
    override val meta: Meta? = null,
    @field:SerializedName("error")
    @field:Expose
    override val error: Error? = null,
    @field:SerializedName("data")
    @field:Expose
    override val data: Int = 0
) : AbstractResponse<Int>(), Parcelable {
    /**
     * The first two readInt calls are presence markers, not data. Only the third int is the
     * payload, so a parcel of 0, 0, 5 yields no meta, no error and data 5.
     */
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) Meta.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) Error.CREATOR.createFromParcel(parcel) else null,
        parcel.readInt()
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

        parcel.writeInt(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResponseInt> {
        override fun createFromParcel(parcel: Parcel): ResponseInt {
            return ResponseInt(parcel)
        }

        override fun newArray(size: Int): Array<ResponseInt?> {
            return arrayOfNulls(size)
        }
    }
}
