package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A music track, stored as "<type>/<id>-<security>.mp3".
 */
@Parcelize
data class Music(
    val id: Int = 0,
    val security: String = "",
    val type: String? = null
) : Parcelable
