package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The endings of a vampire's story the player has reached.
 */
@Parcelize
data class Endings(
    val positive: Boolean = false,
    val neutral: Boolean = false,
    val negative: Boolean = false
) : Parcelable
