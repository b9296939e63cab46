/*
 * Holds a bubble's id, text, position and size limits, lets it pass through an Android Parcel, and
 * orders bubbles by y. writeToParcel writes an int, a string and four doubles, and
 * Creator.createFromParcel must read them back in exactly that order.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

data class Bubble(
        val id: Int = 0,
        val text: String = "",
        var x: Double = Double.NaN,
        var y: Double = Double.NaN,
        var maxWidth: Double = Double.NaN,
        var minHeight: Double = Double.NaN
) : Parcelable, Comparable<Bubble> {

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(id)
        writeString(text)
        writeDouble(x)
        writeDouble(y)
        writeDouble(maxWidth)
        writeDouble(minHeight)
    }

    override fun describeContents() = 0

    // Bubbles are ordered by their vertical position
    override fun compareTo(other: Bubble): Int {
        // Comparisons with NaN are always false, so a bubble whose y is still the default NaN
        // compares as 0 (equal) to every other bubble, for example NaN against 3.0.
        return if (y > other.y) {
            1
        } else if (y < other.y) {
            -1
        } else
            0
    }

    class Creator : Parcelable.Creator<Bubble> {
        /**
         * The arguments are evaluated left to right, so the reads follow the write order: id,
         * text, x, y, maxWidth, minHeight.
         */
        override fun createFromParcel(source: Parcel): Bubble = Bubble(
                source.readInt(),
                source.readString(),
                source.readDouble(),
                source.readDouble(),
                source.readDouble(),
                source.readDouble()
        )

        override fun newArray(size: Int): Array<Bubble?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Bubble> = Creator()
    }
}
