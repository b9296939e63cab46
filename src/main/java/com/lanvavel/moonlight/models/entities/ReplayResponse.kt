/*
 * Holds two flags and flattens them to a Parcel as two ints, which the private constructor reads
 * back in the same order through the CREATOR companion.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

data class ReplayResponse(
    var success: Boolean = false,
    var isIntro: Boolean = false
) : Parcelable {
    private constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt() != 0
    ) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans travel as 1 or 0, and reading treats any nonzero int as true, so success=true
        // with isIntro=false writes 1 then 0.
        parcel.writeInt(if (success) 1 else 0)
        parcel.writeInt(if (isIntro) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReplayResponse> {
        override fun createFromParcel(parcel: Parcel): ReplayResponse {
            return ReplayResponse(parcel)
        }

        override fun newArray(size: Int): Array<ReplayResponse?> {
            return arrayOfNulls(size)
        }
    }
}
