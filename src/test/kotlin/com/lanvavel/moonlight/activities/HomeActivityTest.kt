/*
 * Opens the Home screen the way a returning player reaches it and checks what it shows. openHome
 * stores the player's keys in preferences and runs the launcher, and the intent the launcher
 * starts becomes the Home activity. popup finds fragments, and tap clicks past the one-second
 * click guard; other tests share both helpers.
 */
package com.lanvavel.moonlight.activities

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.account.AccountFragment
import com.lanvavel.moonlight.fragments.bank.BankFragment
import com.lanvavel.moonlight.fragments.journal.MenuJournalFragment
import com.lanvavel.moonlight.fragments.option.OptionFragment
import com.lanvavel.moonlight.fragments.vampire.MenuVampiresFragment
import com.lanvavel.moonlight.gameserver.Player
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.services.api.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

/** Signs [player] in through stored keys and the launcher, as a returning player starts the app: the Home screen. */
fun AppTest.openHome(player: Player): HomeActivity {
    player.lastConnection = LocalDate.now()
    // Drops any Facebook token left current by an earlier step.
    AccessToken.setCurrentAccessToken(null)
    ApiService.publicKey = "anonymous"
    ApiService.privateKey = "anonymous"
    // commit() writes synchronously, so the keys are in place when the launcher reads them.
    RuntimeEnvironment.getApplication().getSharedPreferences("moonlight", Context.MODE_PRIVATE).edit()
        .putString(Config.publicKey, player.publicKey).putString(Config.privateKey, player.privateKey).commit()
    // The launcher controller is not kept; only the intent it starts is used.
    Robolectric.buildActivity(LauncherActivity::class.java).setup()
    return launch<HomeActivity>(nextStartedActivity()).get()
}

/** The popup of class [T] the activity shows, waiting for it. */
inline fun <reified T : Fragment> AppTest.popup(activity: HomeActivity): T {
    var found: T? = null
    // lastOrNull takes the most recently added fragment of T that has a view, so a popup still
    // being created is skipped until its view exists.
    waitUntil { activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.view != null }.also { found = it } != null }
    return found!!
}

/** Taps [view] as a user would, past the single-click guard of the previous tap. */
fun tap(view: View) {
    // In the paused looper, idleFor moves SystemClock with it, so 1100 ms passes
    // SingleClickListener's 1000 ms INTERVAL since the last tap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    view.performClick()
}

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : AppTest() {

    @Test
    fun showsPlayerAndHomeDataAndReachesEachRoute() {
        // The player has 42 of 60 action points, shown below as "42 AP".
        val home = openHome(server.addPlayer("Mina", "mina@example.com", "secret123").apply { actionPoints = 42; maxDailyActionPoints = 60 })
        val play = home.findViewById<Button>(R.id.home_play)
        // The play button is enabled and the story text filled once the home data has arrived.
        waitUntil { play.isEnabled && home.findViewById<TextView>(R.id.home_story).text.isNotEmpty() }
        assertEquals("Mina", home.findViewById<TextView>(R.id.home_name).text.toString())
        assertTrue(home.findViewById<TextView>(R.id.home_sign).text.isNotEmpty())

        waitUntil { home.findViewById<TextView>(R.id.normal_ap_text).text.toString() == "42 AP" }
        // Both the master action point button and the bank button open the bank.
        for ((id, type) in listOf(R.id.master_action_point to BankFragment::class.java, R.id.home_bank to BankFragment::class.java, R.id.home_account to AccountFragment::class.java,
                R.id.home_journal to MenuJournalFragment::class.java, R.id.home_vampires to MenuVampiresFragment::class.java,
                R.id.home_options to OptionFragment::class.java)) {
            tap(home.findViewById(id))
            waitUntil { home.supportFragmentManager.fragments.any { type.isInstance(it) && it.isVisible } }
            // Closes the popup before the next button is tapped.
            home.closeButtonAction(null)
        }
        // Play is clicked directly; the started intent must name StoryActivity and carry a
        // storyType extra.
        play.performClick()
        val story = nextStartedActivity()
        assertEquals(StoryActivity::class.java.name, story.component!!.className)
        assertTrue(story.hasExtra("storyType"))
    }

    @Test
    fun aPlayerWithNoWalletForThisStorylineStillOpensHome() {
        // Gives the served storyline the id 4; the test then expects the session's player to have
        // a null wallet while Home still shows the name.
        server.data["storyline"].asJsonObject.addProperty("id", 4)
        val home = openHome(server.addPlayer("Mina"))
        waitUntil { home.findViewById<TextView>(R.id.home_name).text.toString() == "Mina" }
        // The session is read from the PlayerData instance that Koin holds.
        assertNull(org.koin.java.KoinJavaComponent.get(PlayerData::class.java).session.user.player.wallet)
    }
}
