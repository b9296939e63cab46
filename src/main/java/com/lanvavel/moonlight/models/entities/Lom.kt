/*
 * Parcelable pairing of an Npc with an integer value, both required.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Lom(
    val value: Int,
    val npc: Npc
) : Parcelable
