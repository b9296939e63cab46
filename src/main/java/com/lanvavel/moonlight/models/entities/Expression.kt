package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A Live2D expression, by its name in the model.
 */
@Parcelize
data class Expression(
    val name: String = ""
) : Parcelable
