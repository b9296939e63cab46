/*
 * Parcels its notifications by hand as one list, written and read back the same way.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Side information of a response: the notifications the player gets with it.
 */
data class Meta(
    @SerializedName("notifications") val notifications: List<Notification> = emptyList()
) : Parcelable {

    /**
     * Each Notification is Parcelable, so writeList stores it with its class name for
     * readArrayList to rebuild.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(notifications)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Meta> {
        /**
         * readArrayList returns an untyped list, so the cast to List<Notification> is unchecked;
         * the Notification class loader lets it find that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) =
            Meta(parcel.readArrayList(Notification::class.java.classLoader) as List<Notification>)

        override fun newArray(size: Int): Array<Meta?> = arrayOfNulls(size)
    }
}
