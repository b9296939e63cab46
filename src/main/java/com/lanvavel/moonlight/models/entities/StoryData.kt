package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import com.lanvavel.moonlight.models.entities.moments.Moment
import kotlinx.android.parcel.Parcelize

/**
 * The state of the story the server answers with: the current moment and the music and sound to
 * play with it.
 */
@Parcelize
open class StoryData(
    val moment: Moment = Moment(),
    val music: Music? = null,
    val sound: Sound? = null
) : Parcelable
