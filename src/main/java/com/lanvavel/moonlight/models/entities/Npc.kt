package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A character. Its assets are stored under "<id>-<security>".
 */
@Parcelize
data class Npc(
    val id: Int = 0,
    val name: String = "",
    val security: String = "",
    val version: Int = 0
) : Parcelable
