/*
 * Holds an optional elapsed-seconds count and carries it through an Android Parcel, writing an int
 * presence flag before the long so that null round-trips as null.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

data class AdRewardView(
    var elapsedSeconds: Long?
) : Parcelable {
    /**
     * Reads mirror writeToParcel's order: the flag comes first, then the long only when the flag
     * is nonzero, so a 0 flag yields null.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readLong() else null
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (elapsedSeconds != null) {
            parcel.writeInt(1)
            parcel.writeLong(elapsedSeconds!!)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<AdRewardView> {
        override fun createFromParcel(parcel: Parcel): AdRewardView {
            return AdRewardView(parcel)
        }

        override fun newArray(size: Int): Array<AdRewardView?> {
            return arrayOfNulls(size)
        }
    }
}
