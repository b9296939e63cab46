package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * An illustration of the journal: the episode it belongs to, the kind of ending it shows (or
 * null) and whether the player has unlocked it.
 */
@Parcelize
data class PictureData(
    val id: Int = 0,
    val version: Int = 0,
    val format: String = "",
    val security: String = "",
    val typeFin: String? = null,
    val episode: Episode = Episode(),
    @SerializedName("locked") val isLocked: Boolean = true
) : Parcelable
