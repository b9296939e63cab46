/*
 * Decides whether to ask the user for an app rating and keeps that decision in the "moonlight"
 * SharedPreferences. A state and a timestamp are loaded at construction and written back by
 * updateState. The tryToShowRating overloads call the listener only when isRatingNeeded holds.
 * Nothing happens if no listener has been set.
 */
package com.lanvavel.moonlight.managers

import android.content.Context
import android.content.SharedPreferences
import com.lanvavel.moonlight.models.entities.moments.Moment
import com.lanvavel.moonlight.models.entities.moments.NullMoment

class RatingManager(mContext: Context) {
    private val prefs: SharedPreferences =
        mContext.getSharedPreferences("moonlight", Context.MODE_PRIVATE)

    @State
    private var state: Int =
        prefs.getInt(APPLICATION_RATING_STATE,
            SHOW_LATER
        )

    private var updateTime: Long =
        prefs.getLong(APPLICATION_RATING_TIME, System.currentTimeMillis())

    /**
     * Writing the loaded values back stores the defaults on first run, so the initial timestamp is
     * kept from then on.
     */
    init {
        prefs.edit().putInt(APPLICATION_RATING_STATE, state).apply()
        prefs.edit().putLong(APPLICATION_RATING_TIME, updateTime).apply()
    }

    private var onNeedRatingListener: OnNeedRatingListener? = null

    fun setOnNeedRatingListener(onNeedRatingListener: OnNeedRatingListener) {
        this.onNeedRatingListener = onNeedRatingListener
    }

    /**
     * It saves the new state together with the current time.
     */
    fun updateState(state: Int) {
        this.state = state
        this.updateTime = System.currentTimeMillis()

        prefs.edit().putInt(APPLICATION_RATING_STATE, this.state).apply()
        prefs.edit().putLong(APPLICATION_RATING_TIME, this.updateTime).apply()
    }

    fun tryToShowRating(storyMoment: Moment) {
        if (isRatingNeeded(storyMoment)) {
            onNeedRatingListener?.onRatingNeeded()
        }
    }

    fun tryToShowRating() {
        if (isRatingNeeded()) {
            onNeedRatingListener?.onRatingNeeded()
        }
    }

    /**
     * All four conditions must hold: a NullMoment that is not a replay, whose endEpisode id is at
     * least 1, while the state is SHOW_LATER.
     */
    private fun isRatingNeeded(storyMoment: Moment): Boolean {
        return (
                storyMoment is NullMoment
                        && isRatingNeeded()
                        && (!storyMoment.isReplay)
                        && storyMoment.endEpisode.id >= 1
                )
    }

    private fun isRatingNeeded(): Boolean {
        // The comparison is exact equality, so a state that combines SHOW_LATER with another bit
        // does not count.
        return state == SHOW_LATER
    }

    companion object {
        const val APPLICATION_RATING_STATE = "APPLICATION_RATING_STATE"
        const val APPLICATION_RATING_TIME = "APPLICATION_RATING_TIME"

        /**
         * The values are distinct single bits.
         */
        const val SHOW_LATER = 0x1
        const val RATED = 0x2
        const val NOT_REMIND = 0x4
    }

    @Retention(AnnotationRetention.RUNTIME)
    annotation class State

    interface OnNeedRatingListener {
        fun onRatingNeeded()
    }
}
