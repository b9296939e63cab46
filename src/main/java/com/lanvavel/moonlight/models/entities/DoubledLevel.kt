/*
 * Represents a response whose data is a list of ints. Gson maps the JSON keys meta, error and data
 * onto the AbstractResponse properties this class overrides. The parcel layout is a presence flag
 * and body for meta, the same for error, then the list size followed by each int. The Creator
 * reads the parcel back in exactly this sequence.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DoubledLevel(
        @Expose
        @SerializedName("meta")
        override val meta: Meta? = null,
        @Expose
        @SerializedName("error")
        override val error: Error? = null,
        @Expose
        @SerializedName("data")
        override val data: List<Int>
) : AbstractResponse<List<Int>>(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        if (meta != null) {
            writeInt(1)
            meta.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        if (error != null) {
            writeInt(1)
            error.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        // The size goes first so the Creator knows how many ints follow. An empty list writes just
        // 0.
        writeInt(data.size)
        data.forEach { i ->
            writeInt(i)
        }
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<DoubledLevel> {
        override fun createFromParcel(source: Parcel): DoubledLevel {
            val meta = if (source.readInt() != 0) Meta.CREATOR.createFromParcel(source) else null
            val error = if (source.readInt() != 0) Error.CREATOR.createFromParcel(source) else null
            val size = source.readInt()
            // Presizes the list to the count that was read. For example, a parcel holding 3, 5, 7,
            // 9 yields the list [5, 7, 9].
            val data = ArrayList<Int>(size).apply {
                repeat(size) {
                    add(source.readInt())
                }
            }
            // Positional arguments match the constructor order: meta, error, data.
            return DoubledLevel(meta, error, data)
        }

        override fun newArray(size: Int): Array<DoubledLevel?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DoubledLevel> = Creator()
    }
}
