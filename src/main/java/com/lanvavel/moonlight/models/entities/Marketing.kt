package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Marketing offers of the player: the free level of the bank and its amount, and the state of the
 * rewarded ad countdown.
 */
@Parcelize
data class Marketing(
    var freeLevel: Boolean = false,
    val freeLevelAmount: Int = 0,
    val adRewardView: AdRewardView? = null
) : Parcelable
