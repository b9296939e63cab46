package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * A notification sent in a response's meta. Action point notifications carry the change and the
 * new amount; the first connection of the day carries the refilled amount and the daily maximum.
 */
@Parcelize
data class Notification(
    @SerializedName("type") val type: NotificationType? = null,
    @SerializedName("change") val change: Int = 0,
    @SerializedName("newAmount") val newAmount: Int = 0,
    @SerializedName("actionPointsNewAmount") val actionPointsNewAmount: Int = 0,
    @SerializedName("maxDailyActionPoints") val maxDailyActionPoints: Int = 0
) : Parcelable
