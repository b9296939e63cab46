package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The journal's illustrations.
 */
@Parcelize
data class Pictures(
    val pictures: List<PictureData> = emptyList()
) : Parcelable
