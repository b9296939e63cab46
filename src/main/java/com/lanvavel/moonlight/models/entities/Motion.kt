package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A Live2D motion group, by its name in the model.
 */
@Parcelize
data class Motion(
    val name: String = ""
) : Parcelable
