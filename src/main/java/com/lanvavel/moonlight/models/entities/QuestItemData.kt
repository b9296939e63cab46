package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * An item to find in a place, at a position given in percentages of the background.
 */
@Parcelize
data class QuestItemData(
    val item: InventoryItem = InventoryItem(),
    val x: Float = 0f,
    val y: Float = 0f
) : Parcelable
