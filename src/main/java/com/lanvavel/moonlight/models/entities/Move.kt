package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A way out of the current place: the area to touch, as percentages of the background, and the
 * place it leads to.
 */
@Parcelize
data class Move(
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val destinationPlace: DestinationPlace = DestinationPlace()
) : Parcelable
