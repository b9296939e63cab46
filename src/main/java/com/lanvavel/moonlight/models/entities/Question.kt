package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A FAQ question with its answer. Questions flagged [contact] can be chosen as the subject of a
 * support message.
 */
@Parcelize
data class Question(
    val id: Int = 0,
    val position: Int = 0,
    val label: String = "",
    val answer: String = "",
    val link: String = "",
    val contact: Boolean = false,
    val highlighted: Boolean = false,
    val android: Boolean = false,
    val ios: Boolean = false
) : Parcelable {

    /** Lists show the question text. */
    override fun toString() = label
}
