package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A vampire of the vampires menu: locked until the player may meet it, with the endings reached.
 */
@Parcelize
data class PublicNpc(
    val npc: Npc = Npc(),
    val locked: Boolean = true,
    val endings: Endings = Endings()
) : Parcelable
