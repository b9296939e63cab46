/*
 * Holds one FAQ group's label, avatar, position and questions, parcelable for Bundle transport.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class FaqData(
    val id: Int,
    val position: Int,
    val label: String,
    val avatar: Int,
    val questions: List<Question> = emptyList()
) : Parcelable
