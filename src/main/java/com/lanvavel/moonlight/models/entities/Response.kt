/*
 * Wraps an optional meta, an optional error and one Parcelable payload, with Gson annotations
 * naming the JSON keys. writeToParcel and the private Parcel constructor mirror each other: an int
 * marker comes before each nullable part, then the payload goes in as a Parcelable. CREATOR
 * exposes the constructor, so reads must follow the exact write order.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Response<out T : Parcelable>(
    @field:SerializedName("meta")
    @field:Expose
    override val meta: Meta? = null,
    @field:SerializedName("error")
    @field:Expose
    override val error: Error? = null,
    @field:SerializedName("data")
    @field:Expose
    override val data: T? = null
) : AbstractResponse<T>(), Parcelable {
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) Meta.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) Error.CREATOR.createFromParcel(parcel) else null,
        parcel.readParcelable(Response::class.java.classLoader)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A non-null part is written as a 1 marker followed by its fields, and a null one as a
        // lone 0, so with meta null and error set the parcel starts 0, 1, then the error's fields.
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

        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Response<Parcelable>> {
        override fun createFromParcel(parcel: Parcel): Response<Parcelable> {
            return Response(parcel)
        }

        override fun newArray(size: Int): Array<Response<Parcelable>?> {
            return arrayOfNulls(size)
        }
    }
}
