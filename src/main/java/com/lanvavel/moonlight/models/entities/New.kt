package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A news item of the home screen.
 */
@Parcelize
data class New(
    val id: Int = 0,
    val title: String = "",
    val content: String = ""
) : Parcelable
