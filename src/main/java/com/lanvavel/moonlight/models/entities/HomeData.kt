/*
 * Parcelable bundle of sign of the day, news, progressions and next release; every field defaults,
 * so HomeData() yields an empty instance.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HomeData(
    val signOfTheDay: AstrologicalSign = AstrologicalSign(),
    val news: List<New> = emptyList(),
    val progressions: List<Progression?> = emptyList(),
    val nextRelease: String = ""
) : Parcelable
