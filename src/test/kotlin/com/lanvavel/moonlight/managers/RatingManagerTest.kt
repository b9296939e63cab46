/*
 * Checks when RatingManager calls its OnNeedRatingListener. Place moments, replayed episode ends
 * and the end of episode 0 are expected to ask nothing. The played end of episode 1 and a bare
 * tryToShowRating() each ask once. After updateState(RATED), a newly built manager is expected to
 * stay silent, so the state outlives the instance.
 */
package com.lanvavel.moonlight.managers

import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.models.entities.Episode
import com.lanvavel.moonlight.models.entities.moments.NullMoment
import com.lanvavel.moonlight.models.entities.moments.PlaceMoment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RatingManagerTest : AppTest() {
    /**
     * Shared by every manager() of a test, so the count adds up across instances.
     */
    private var asked = 0

    private fun manager() = RatingManager(RuntimeEnvironment.getApplication()).apply {
        setOnNeedRatingListener(object : RatingManager.OnNeedRatingListener { override fun onRatingNeeded() { asked++ } })
    }

    @Test
    fun aRatingIsAskedOnlyAfterAPlayedEpisodeWhileTheStoredStateSaysLater() {
        val end = NullMoment(Episode(1))
        manager().apply {
            listOf(PlaceMoment(), NullMoment(Episode(1), isReplay = true), NullMoment(Episode(0))).forEach { tryToShowRating(it) }
            assertEquals(0, asked)
            tryToShowRating(end)
            tryToShowRating()
            assertEquals(2, asked)
            updateState(RatingManager.RATED)
        }
        manager().apply { tryToShowRating(end); tryToShowRating() }
        assertEquals(2, asked)
    }
}
