/*
 * Uses the same meta and error envelope as the single-item response, but the payload is a list of
 * Parcelables that defaults to empty. Writing emits the two presence markers, then the list size
 * followed by each element. The private constructor reads the markers, then loops that many times
 * to rebuild the list element by element.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ResponseArray<out T : Parcelable>(
    @field:SerializedName("meta")
    @field:Expose
    override val meta: Meta? = null,
    @field:SerializedName("error")
    @field:Expose
    override val error: Error? = null,
    @field:SerializedName("data")
    @field:Expose
    override val data: List<T> = emptyList()
) : AbstractResponse<List<T>>(), Parcelable {
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) Meta.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) Error.CREATOR.createFromParcel(parcel) else null,
        parcel.let {
            val dataList = ArrayList<Parcelable?>()
            // The count written by writeToParcel drives the loop, so a three-item list is read as
            // 3 followed by three parcelables, and a count of 0 leaves the list empty.
            val dataSize = it.readInt()
            for (i in 0 until dataSize) {
                val data = it.readParcelable<Parcelable>(ResponseArray::class.java.classLoader)
                dataList.add(data)
            }
            // The list is filled as Parcelable and then cast to List<T>, with no runtime check on
            // the element type.
            @Suppress("UNCHECKED_CAST")
            (dataList as List<T>)
        }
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

        data.let {
            parcel.writeInt(it.size)
            for (t in it) {
                parcel.writeParcelable(t, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResponseArray<Parcelable>> {
        override fun createFromParcel(parcel: Parcel): ResponseArray<Parcelable> {
            return ResponseArray(parcel)
        }

        override fun newArray(size: Int): Array<ResponseArray<Parcelable>?> {
            return arrayOfNulls(size)
        }
    }
}
