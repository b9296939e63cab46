/*
 * Robolectric tests of the options menu reached from the login screen: the credits' automatic
 * scrolling, the language choice with an app restart, settings stored in shared preferences, the
 * support form, and the terms and FAQ links. openOption runs the launcher only to get the login
 * intent, opens the menu, clicks one option and returns the login activity; await then finds that
 * option's fragment once it is shown with a view. Every login controller a test launches is kept
 * in opened so the @After step can tear it down. The preference file is cleared at each start so
 * values stored by earlier tests do not carry over.
 */
package com.lanvavel.moonlight.fragments.option

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.LauncherActivity
import com.lanvavel.moonlight.activities.LoginActivity
import com.lanvavel.moonlight.fragments.alert.MessageFragment
import com.lanvavel.moonlight.services.api.ApiService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.android.controller.ActivityController

/** The options menu, opened from the master layout's menu button on the login screen. */
@RunWith(RobolectricTestRunner::class)
class OptionsTest : AppTest() {
    /**
     * The preference file the screens read and write; tests fill it before launching and read it
     * back to check what a screen stored.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("moonlight", Context.MODE_PRIVATE)
    /**
     * Controllers started by a test, torn down after it in launch order.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Each teardown is wrapped in runCatching, so one controller that fails to close does not stop
     * the others from being closed.
     */
    @After
    fun closeScreens() = opened.forEach { runCatching { it.pause().stop().destroy() } }

    /** The login screen with the options menu open, then the option [id] clicked. */
    private fun openOption(id: Int): LoginActivity {
        // Resets ApiService to anonymous keys and the store to nothing but an accepted terms flag,
        // so every test starts the app from the same state.
        ApiService.publicKey = "anonymous"
        ApiService.privateKey = "anonymous"
        prefs.edit().clear().putBoolean("cgu_agreement", true).commit()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val next = nextStartedActivity()
        // Only the intent the launcher starts is needed, so the launcher is closed before the
        // login screen is launched.
        launcher.pause().stop().destroy()
        val activity = launch<LoginActivity>(next).also { opened += it }.get()
        activity.findViewById<View>(R.id.master_menu_button).performClick()
        // The option list is a fragment that appears after the menu click, so it is awaited before
        // the click on [id].
        await<OptionFragment>(activity).requireView().findViewById<View>(id).performClick()
        return activity
    }

    /**
     * Waits for the first fragment of type T that is not hidden and has a view, capturing it
     * inside the condition; the !! relies on waitUntil returning only once the condition has held.
     */
    private inline fun <reified T : Fragment> await(activity: LoginActivity): T {
        var found: T? = null
        waitUntil { activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { !it.isHidden && it.view != null }?.also { found = it } != null }
        return found!!
    }

    @Test
    fun creditsScrollByThemselvesStopOnTouchAndResumeThreeSecondsAfterRelease() {
        val activity = openOption(R.id.option_credits)
        val scroll = await<CreditFragment>(activity).requireView().findViewById<ScrollView>(R.id.credit_scroll)
        // Moves the main looper's clock forward by the given milliseconds and runs every task due
        // in that span, which drives the credits' timed scrolling without any real waiting.
        val idle = { millis: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)) }
        // After 2.5 seconds of idle time the automatic scrolling must have moved the view down.
        idle(2500)
        assertTrue(scroll.scrollY > 0)

        // The player takes hold of the credits and drags them back to the top.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // While the finger stays down, the scroll must remain where the drag left it.
        scroll.scrollTo(0, 0)
        val stopped = scroll.scrollY
        idle(1000)
        assertEquals(stopped, scroll.scrollY)
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // The finger is released here: after 2.5 s, still under the three-second delay, nothing
        // has moved, and after 1.5 s more, 4 s in all, scrolling has resumed.
        idle(2500)
        assertEquals(stopped, scroll.scrollY)
        idle(1500)
        assertTrue(scroll.scrollY > stopped)

        // Hidden as soon as shown again, they stay still; closed with their screen before they
        // start, they never start.
        val credits = await<CreditFragment>(activity)
        // Hide, reset, show and hide again within half a second: whatever showing scheduled must
        // not move a hidden view.
        activity.supportFragmentManager.beginTransaction().hide(credits).commitNow()
        scroll.scrollTo(0, 0)
        activity.supportFragmentManager.beginTransaction().show(credits).commitNow()
        idle(500)
        activity.supportFragmentManager.beginTransaction().hide(credits).commitNow()
        idle(2500)
        assertEquals(0, scroll.scrollY)
        // Exceptions that reach this thread's uncaught handler are collected instead of reported,
        // and the previous handler is put back afterwards.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        activity.supportFragmentManager.beginTransaction().show(credits).commitNow()
        idle(500)
        // The login screen is destroyed half a second after the credits are shown, before they
        // start; it is removed from opened so the @After step does not close it a second time.
        opened.removeAt(0).pause().stop().destroy()
        idle(2000)
        Thread.currentThread().uncaughtExceptionHandler = handler
        // Nothing must have been thrown when the pending scroll work fell due after the screen was
        // gone.
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun languageIsStoredAndTheAppRestarts() {
        val activity = openOption(R.id.option_language)
        val list = await<LanguageSelectFragment>(activity).requireView().findViewById<RecyclerView>(R.id.settings_language_choices)
        waitUntil { list.childCount == 2 }
        // The second language in the list is expected to be French.
        list.getChildAt(1).performClick()
        assertEquals("fr", prefs.getString("language_key", null))
        val next = nextStartedActivity()
        assertEquals(LauncherActivity::class.java.name, next.component!!.className)
        // The launcher is restarted with a cleared task, so no screen in the old language remains.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // The restarted launcher leads to a login screen in French.
        launch<LauncherActivity>(next).also { opened += it }
        // The restarted launcher's next intent opens the login screen, whose play button must now
        // read in French.
        val login = launch<LoginActivity>(nextStartedActivity()).also { opened += it }.get()
        assertEquals("Jouer", login.findViewById<TextView>(R.id.login_play).text.toString())
    }

    @Test
    fun settingsStoreVolumeOnReleaseMusicAndAnimation() {
        val view = await<SettingFragment>(openOption(R.id.option_settings)).requireView()
        val volume = view.findViewById<View>(R.id.setting_volume)
        // A touch at 35% of the bar's width is expected to give volume 3 once released.
        val x = volume.width * 0.35f
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5f, 0))
        // While the finger is down the stored value is still the default of 5: the volume is
        // written only on release.
        assertEquals(5, prefs.getInt("volume", 5))
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5f, 0))
        assertEquals(3, prefs.getInt("volume", 5))
        view.findViewById<Switch>(R.id.setting_music).performClick()
        // Clicking the music switch from on stores false under the sound key.
        assertEquals(false, prefs.getBoolean("sound", true))
        view.findViewById<Switch>(R.id.setting_animation).performClick()
        assertEquals(false, prefs.getBoolean("animation_key", true))
    }

    @Test
    fun supportSendsAMessageOnAContactQuestion() {
        val activity = openOption(R.id.option_support)
        val view = await<SupportFragment>(activity).requireView()
        val spinner = view.findViewById<Spinner>(R.id.support_question)
        val send = view.findViewById<View>(R.id.support_action)
        // The spinner's choices arrive asynchronously; three are expected, and send stays disabled
        // until both a question and a message are set.
        waitUntil { spinner.adapter.count == 3 }
        assertFalse(send.isEnabled)
        spinner.setSelection(2)
        // A message of only spaces counts as empty, so send must stay disabled.
        view.findViewById<EditText>(R.id.support_message).setText("   ")
        // The condition is already true, so this call matters only for the work waitUntil lets run
        // before it returns.
        waitUntil { true }
        assertFalse(send.isEnabled)
        view.findViewById<EditText>(R.id.support_message).setText("I cannot log in")
        assertTrue(send.isEnabled)
        send.performClick()
        assertEquals(activity.getString(R.string.support_message_sent),
            await<MessageFragment>(activity).requireView().findViewById<android.widget.TextView>(R.id.message_text).text.toString())
        // The fake server holds exactly one message, with these values, and the form's text is
        // cleared after sending.
        assertEquals(Triple(null, 21, "I cannot log in"), server.supportMessages.single())
        assertEquals("", view.findViewById<EditText>(R.id.support_message).text.toString())
    }

    @Test
    fun cguAndFaqOpenABrowserView() {
        val activity = openOption(R.id.option_cgu)
        // Each link starts an ACTION_VIEW intent whose data is the URL held by ApiService.
        assertEquals(ApiService.cguUrl, nextStartedActivity().also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString)
        // The menu is opened again before the FAQ option is clicked.
        activity.findViewById<View>(R.id.master_menu_button).performClick()
        await<OptionFragment>(activity).requireView().findViewById<View>(R.id.option_faq).performClick()
        assertEquals(ApiService.faqUrl, nextStartedActivity().dataString)
    }
}
