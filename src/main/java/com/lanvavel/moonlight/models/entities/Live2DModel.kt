/*
 * Parcelable identity of a model: a numeric id plus its name.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Live2DModel(
    val id: Int,
    val name: String
) : Parcelable
