/*
 * Drives MarketingViewModel against the test game server. An amount of zero must report failure
 * without sending any request, and a positive amount must reach POST /v2/marketing/ad-reward and
 * report success. A request disposed before its answer must leave loading false.
 */
package com.lanvavel.moonlight.models.viewmodels

import android.os.Looper
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.models.repositories.MarketingRepository
import com.lanvavel.moonlight.services.api.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarketingViewModelTest : AppTest() {
    @Test
    fun aNewAdRewardIsValidatedOnlyForAPositiveAmount() {
        val player = server.addPlayer("Mina")
        // The ad-reward endpoint needs a signed-in player, so the client signs its requests with
        // this player's keys.
        ApiService.publicKey = player.publicKey; ApiService.privateKey = player.privateKey
        val model = MarketingViewModel(MarketingRepository(ApiService.api))
        model.validateNewAdReward(0)
        // Runs the work posted to the paused main looper, so the failure value is set before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, model.validateNewAdRewardSuccess.value)
        assertTrue(server.requests.none { it.endsWith("ad-reward") })

        model.validateNewAdReward(60)
        waitUntil { model.validateNewAdRewardSuccess.value == true }
        assertTrue(server.requests.contains("POST /v2/marketing/ad-reward"))
    }

    @Test
    fun aRequestCancelledBeforeItsAnswerEndsTheLoading() {
        val model = MarketingViewModel(MarketingRepository(ApiService.api))
        model.run { MarketingRepository(ApiService.api).validateNewAdReward(60).doCustomSubscribe() }.subscribe().dispose()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, model.loading.value)
    }
}
