package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents an astrological sign.
 *
 * @property translatedName The translated name of the astrological sign.
 * @property name The name of the astrological sign.
 */
data class AstrologicalSign(
    val translatedName: String = "",
    val name: String = "",
) : Parcelable {
    /**
     * Constructs an [AstrologicalSign] object from a [Parcel].
     *
     * @param parcel The [Parcel] containing the astrological sign data.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    /**
     * Describes the contents of this object.
     *
     * @return 0 as there are no special objects in this object.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the astrological sign data to a [Parcel].
     *
     * @param parcel The [Parcel] to write the data to.
     * @param flags Additional flags about how the object should be written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This must match the constructor's read order, translatedName then name. Both are
        // Strings, so a swap on one side goes unnoticed. Neither can be null, and the reader's
        // readString()!! relies on that.
        parcel.writeString(translatedName)
        parcel.writeString(name)
    }

    /**
     * Named CREATOR so Android finds it as the static CREATOR field when recreating the sign.
     */
    companion object CREATOR : Parcelable.Creator<AstrologicalSign> {
        /**
         * Creates an [AstrologicalSign] object from a [Parcel].
         *
         * @param parcel The [Parcel] containing the astrological sign data.
         * @return The created [AstrologicalSign] object.
         */
        override fun createFromParcel(parcel: Parcel): AstrologicalSign {
            return AstrologicalSign(parcel)
        }

        /**
         * Creates an array of [AstrologicalSign] objects.
         *
         * @param size The size of the array to create.
         * @return The array of [AstrologicalSign] objects.
         */
        override fun newArray(size: Int): Array<AstrologicalSign?> {
            return arrayOfNulls(size)
        }
    }
}
