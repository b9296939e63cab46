package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A place of the story; its background image is found by id, security and version.
 */
@Parcelize
data class Place(
    val id: Int = 0,
    val version: Int = 0,
    val name: String = "",
    val security: String = ""
) : Parcelable
