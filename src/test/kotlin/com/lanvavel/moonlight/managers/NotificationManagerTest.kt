/*
 * Tests that wallet notifications carried in a response's meta reach the home screen: the player's
 * balances change and an alert shows the action points gained. The launcher runs with stored keys
 * only to get its next intent, and the notifications are added to the fake player after it is
 * closed and before home is launched, so they arrive in home's responses rather than the
 * launcher's. The wallet is then read from the PlayerData held by Koin.
 */
package com.lanvavel.moonlight.managers

import android.content.Context
import android.widget.TextView
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.HomeActivity
import com.lanvavel.moonlight.activities.LauncherActivity
import com.lanvavel.moonlight.fragments.alert.ActionPointEarnedAlertFragment
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.services.api.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Notifications in a response's meta, as the home screen receives them after the start. */
@RunWith(RobolectricTestRunner::class)
class NotificationManagerTest : AppTest() {

    @Test
    fun walletNotificationsUpdateTheWalletAndAGainIsAlerted() {
        val player = server.addPlayer("Mina")
        player.lastConnection = java.time.LocalDate.now()
        ApiService.publicKey = "anonymous"
        ApiService.privateKey = "anonymous"
        RuntimeEnvironment.getApplication().getSharedPreferences("moonlight", Context.MODE_PRIVATE).edit().clear()
            .putString(Config.publicKey, player.publicKey).putString(Config.privateKey, player.privateKey).commit()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val next = nextStartedActivity()
        // The notifications are added only after the launcher is gone, so only home's requests
        // carry them.
        launcher.pause().stop().destroy()
        // Each notification gives a change and a new amount: 60 and 180 for action points, 5 and 5
        // for bonus points.
        player.notifications += mapOf("type" to "action_point", "change" to 60, "newAmount" to 180)
        player.notifications += mapOf("type" to "bonus_action_point", "change" to 5, "newAmount" to 5)
        val home = launch<HomeActivity>(next).get()

        var alert: ActionPointEarnedAlertFragment? = null
        waitUntil { home.supportFragmentManager.fragments.filterIsInstance<ActionPointEarnedAlertFragment>().firstOrNull { it.view != null }?.also { alert = it } != null }
        // The alert's text shows the gain, 60, not the new total.
        assertTrue(alert!!.requireView().findViewById<TextView>(R.id.action_point_earned_text).text.contains("60"))
        val wallet = org.koin.java.KoinJavaComponent.get(PlayerData::class.java).session.user.player.wallet!!
        // The wallet takes the newAmount values, not the change values.
        assertEquals(180, wallet.actionPoints)
        assertEquals(5, wallet.bonusActionPoints)
    }
}
