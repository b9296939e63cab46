/*
 * Bundles four int counters and writes them to a Parcel as four ints in declaration order. The
 * Creator reads them back in the same order.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

data class Currencies(
        var actionPoints: Int = 0,
        var bonusActionPoints: Int = 0,
        var replays: Int = 0,
        var maxDailyActionPoints: Int = 0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(actionPoints)
            writeInt(bonusActionPoints)
            writeInt(replays)
            writeInt(maxDailyActionPoints)
        }
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<Currencies> {
        /**
         * All four values are ints, so if this order and the write order drift apart the values
         * are silently shuffled and no error is raised.
         */
        override fun createFromParcel(parcel: Parcel) = Currencies(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
        )

        override fun newArray(size: Int) = arrayOfNulls<Currencies>(size)
    }

    companion object {
        /**
         * Static field that Android's Parcelable loading requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Currencies> = Creator()
    }
}
