/*
 * Robolectric tests of the vampire list menu, reached from the login screen, the home screen and
 * the prompt at the end of a storyline. checkMenu taps the given button, waits for the visible
 * menu fragment of type T, lays out its list and checks the six rows' names and medallions, then
 * taps every row: only the first row starts an activity, which opens a store page. Each test only
 * prepares its screen and picks the button and the fragment type, and the login test also checks
 * that a rebound row follows its new item.
 */
package com.lanvavel.moonlight.fragments.vampire

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.LauncherActivity
import com.lanvavel.moonlight.adapters.MenuVampiresItemAdapter
import com.lanvavel.moonlight.activities.LoginActivity
import com.lanvavel.moonlight.activities.StoryActivity
import com.lanvavel.moonlight.fragments.alert.StorylineEndFragment
import com.lanvavel.moonlight.activities.openHome
import com.lanvavel.moonlight.activities.tap
import com.lanvavel.moonlight.services.api.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VampiresMenuTest : AppTest() {

    /** Opens the menu from [button] and checks each public NPC, then taps them: only Beliath's app is asked for. */
    private inline fun <reified T : Fragment> checkMenu(activity: FragmentActivity, button: View) {
        tap(button)
        var menu: T? = null
        // Only a visible fragment of type T counts; it is captured inside the condition for use
        // below.
        waitUntil { activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.isVisible }.also { menu = it } != null }
        val list = menu!!.requireView().findViewById<RecyclerView>(R.id.vampires_list)
        // Six rows are expected: three named characters, then three placeholders showing the
        // not-available text.
        waitUntil { list.adapter!!.itemCount == 6 }
        // The same forced 1080 by 4000 layout as the journal test, so the rows exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val items = (0 until list.childCount).map { list.getChildAt(it) }
        val names = items.map { it.findViewById<TextView>(R.id.npc_name).text.toString() }
        val na = activity.getString(R.string.vampires_not_available)
        assertEquals(listOf("Beliath", "Vladimir", "Raphael", na, na, na), names)
        // The drawable's shadow tells which resource it came from: the first row shows its
        // medallion and the fourth row the locked one.
        assertEquals(R.drawable.ic_medallion_beliath, shadowOf(items[0].findViewById<ImageView>(R.id.npc_img).drawable).createdFromResId)
        assertEquals(R.drawable.ic_medallion_ethan_locked, shadowOf(items[3].findViewById<ImageView>(R.id.npc_img).drawable).createdFromResId)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the intents started earlier, so that only those started by the taps below are
        // seen.
        while (app.nextStartedActivity != null) Unit
        items.drop(1).forEach { tap(it) }
        // Tapping rows two to six starts nothing.
        assertNull(app.nextStartedActivity)
        tap(items[0])
        val started = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The first row opens its app's page in the store.
        assertEquals("market://details?id=com.lanvavel.moonlight.beliath", started.dataString)
    }

    @Test
    fun fromLoginScreen() {
        ApiService.publicKey = "anonymous"
        ApiService.privateKey = "anonymous"
        // The launcher is set up only so that its next started intent, the login screen, can be
        // launched.
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val login = launch<LoginActivity>(nextStartedActivity()).get()
        checkMenu<MenuVampiresDisconnectedFragment>(login, login.findViewById(R.id.login_vampires))

        // Beliath's row, recycled for Vladimir, no longer opens Beliath's app.
        val list = login.supportFragmentManager.fragments.filterIsInstance<MenuVampiresDisconnectedFragment>().first().requireView().findViewById<RecyclerView>(R.id.vampires_list)
        // Rebinding the first row's holder at position 1 checks that the tap follows the item
        // bound last, not the holder's first binding.
        val row = list.getChildAt(0)
        (list.adapter as MenuVampiresItemAdapter).onBindViewHolder(list.getChildViewHolder(row) as MenuVampiresItemAdapter.NpcHolder, 1)
        tap(row)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun fromHome() {
        val home = openHome(server.addPlayer("Mina", "mina@example.com", "secret123"))
        checkMenu<MenuVampiresFragment>(home, home.findViewById(R.id.home_vampires))
    }

    @Test
    fun fromStorylineEndPrompt() {
        // These episode numbers set up the player for the storyline end prompt that the story
        // screen shows.
        val home = openHome(server.addPlayer("Mina", "mina@example.com", "secret123").apply { nextEpisode = 2; lastEpisode = 1 })
        val play = home.findViewById<View>(R.id.home_play)
        // Play starts disabled here, so the test waits until it can be clicked.
        waitUntil { play.isEnabled }
        play.performClick()
        val story = launch<StoryActivity>(nextStartedActivity()).get()
        var prompt: StorylineEndFragment? = null
        waitUntil { story.supportFragmentManager.fragments.filterIsInstance<StorylineEndFragment>().firstOrNull { it.view != null }.also { prompt = it } != null }
        // The prompt's no button is the one that opens the vampire menu.
        checkMenu<MenuVampiresFragment>(story, prompt!!.requireView().findViewById(R.id.storyline_end_no))
    }
}
