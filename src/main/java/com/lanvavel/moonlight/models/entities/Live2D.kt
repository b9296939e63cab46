/*
 * Parcelable pairing of a model and one expression with motions defaulting to empty.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Live2D(
    val model: Live2DModel,
    val expression: Expression,
    val motions: List<Motion> = emptyList()
) : Parcelable
