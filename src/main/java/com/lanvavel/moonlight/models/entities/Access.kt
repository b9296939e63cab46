package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents user access to various features.
 *
 * @property group The user's group.
 * @property earlyAccess The user's early access status.
 */
data class Access(
    val group: String = "",
    val earlyAccess: String = "",
) : Parcelable {
    /**
     * Constructs an [Access] object from a [Parcel].
     *
     * @param parcel The [Parcel] containing the access data.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    /**
     * Describes the contents of this object.
     *
     * @return 0 since there are no special objects in this parcelable.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes this object to a [Parcel].
     *
     * @param parcel The [Parcel] to write the data into.
     * @param flags Additional flags about how the object should be written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fields are written in the constructor's read order, group then earlyAccess. Both are
        // Strings, so swapping one side silently exchanges the values instead of failing.
        parcel.writeString(group)
        parcel.writeString(earlyAccess)
    }

    /**
     * Named CREATOR so Android finds it as the static CREATOR field it needs to rebuild an Access
     * from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Access> {
        /**
         * Creates an [Access] object from a [Parcel].
         *
         * @param parcel The [Parcel] containing the access data.
         * @return The [Access] object created from the [Parcel].
         */
        override fun createFromParcel(parcel: Parcel): Access {
            return Access(parcel)
        }

        /**
         * Creates an array of [Access] objects.
         *
         * @param size The size of the array to create.
         * @return The array of [Access] objects.
         */
        override fun newArray(size: Int): Array<Access?> {
            return arrayOfNulls(size)
        }
    }
}
