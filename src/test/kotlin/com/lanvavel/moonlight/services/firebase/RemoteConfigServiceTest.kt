/*
 * Checks RemoteConfigService's rewarded-ad timing against the remote-config defaults. The wait
 * before the next ad comes from the daily ad count and the seconds since the last ad. The
 * countdown updates timerTextFormatted and isAdAvailable as the main looper's clock advances.
 * Defaults changed here are restored in finally.
 */
package com.lanvavel.moonlight.services.firebase

import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.AdRewardView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteConfigServiceTest : AppTest() {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun theDayIsSharedAmongTheDailyAdsAndTheCountdownShowsWhatRemains() {
        val config = FirebaseRemoteConfig.getInstance()
        val defaults = RemoteConfigService.run { config.all }
        try {
            config.setDefaultsAsync(defaults + ("pub_reward_videos_jour" to 4))
            // With 4 ads a day each slot is 86 400 / 4 = 21 600 s, and 21 600 − 600 = 21 000 s, or
            // 21 000 000 ms. At 22 200 s elapsed the result is expected to go negative: −600 000
            // ms.
            assertEquals(21_000_000L, RemoteConfigService.getRemainingMillisForNextAd(600))
            assertEquals(-600_000L, RemoteConfigService.getRemainingMillisForNextAd(22_200))
            config.setDefaultsAsync(defaults + mapOf("pub_reward_videos_jour" to 0, "pub_reward_enabled" to true))
            // A daily count of 0 is expected to act as one ad a day: 86 400 − 1 = 86 399 s.
            assertEquals(86_399_000L, RemoteConfigService.getRemainingMillisForNextAd(1))

            RemoteConfigService.isAdAvailable.value = false
            RemoteConfigService.isAdRewardEnabled.value = true
            // An elapsed time of 86 400 − 3725 s leaves 3725 s, which is 1 h 2 min 5 s, hence
            // 01:02:05. Idling 3727 s then runs the countdown out.
            RemoteConfigService.updateCountdown(AdRewardView(86_400L - 3725))
            looper.idle()
            assertEquals("01:02:05", RemoteConfigService.timerTextFormatted.value)
            looper.idleFor(Duration.ofSeconds(3727))
            assertEquals(true, RemoteConfigService.isAdAvailable.value)
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.watch_video), RemoteConfigService.timerTextFormatted.value)
        } finally {
            config.setDefaultsAsync(defaults)
        }
    }

    @Test
    fun rewardsDisabledRemotelyLeaveTheAdUnavailable() {
        RemoteConfigService.isAdAvailable.value = false
        RemoteConfigService.isAdRewardEnabled.value = true
        RemoteConfigService.updateCountdown(AdRewardView(86_400))
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(false, RemoteConfigService.isAdAvailable.value)
    }
}
