/*
 * Drives the login screen through its popups. openLogin clears preferences, runs the launcher and
 * launches the login activity from the intent it started, while await polls for a visible popup
 * fragment of a given type. The tests type and click in those popups and check the started
 * intents, stored keys and server requests. Every login controller opened is recorded and torn
 * down after the test.
 */
package com.lanvavel.moonlight.activities

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.account.FirstnameFragment
import com.lanvavel.moonlight.fragments.alert.CguValidationFragment
import com.lanvavel.moonlight.fragments.alert.MessageFragment
import com.lanvavel.moonlight.fragments.session.ForgottenPasswordFragment
import com.lanvavel.moonlight.fragments.session.LoginFragment
import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.services.api.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The login screen, reached from the launcher without keys, as the user gets there. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTest() {
    /**
     * The same preferences file in which the app stores its keys and cgu_agreement.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("moonlight", Context.MODE_PRIVATE)

    /**
     * Controllers of the login screens launched here, kept for closeScreens.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Screens left alive would catch the next test's errors and events (static LiveData). */
    @After
    fun closeScreens() = opened.forEach { runCatching { it.pause().stop().destroy() } }

    private fun openLogin(cguAccepted: Boolean = true): LoginActivity {
        ApiService.publicKey = "anonymous"
        ApiService.privateKey = "anonymous"
        // Drops any Facebook token left current.
        AccessToken.setCurrentAccessToken(null)
        // clear() removes the stored keys, so the launcher finds none and starts login;
        // cgu_agreement is then set as the caller asks.
        prefs.edit().clear().putBoolean("cgu_agreement", cguAccepted).commit()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val next = nextStartedActivity()
        // The launcher is destroyed once its intent is taken, leaving only the login screen alive.
        launcher.pause().stop().destroy()
        // Recorded so closeScreens destroys it after the test.
        return launch<LoginActivity>(next).also { opened += it }.get()
    }

    private inline fun <reified T : Fragment> LoginActivity.shown(): T? {
        // An always-true condition returns at once, so this call runs no looper time; callers that
        // need to wait poll through await.
        waitUntil { true }
        // Hidden fragments and fragments without a view are skipped, and the first match in the
        // manager's order is returned.
        return supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { !it.isHidden && it.view != null }
    }

    /**
     * Fails after waitUntil's 10 s timeout if no such popup shows.
     */
    private inline fun <reified T : Fragment> LoginActivity.await(): T {
        var found: T? = null
        waitUntil { shown<T>()?.also { found = it } != null }
        return found!!
    }

    /**
     * These helpers look views up in the fragment's own view, so their ids are not confused with
     * the activity's.
     */
    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)
    private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()
    private fun MessageFragment.text() = requireView().findViewById<TextView>(R.id.message_text).text.toString()

    @Test
    fun termsAreAskedUntilAccepted() {
        val activity = openLogin(cguAccepted = false)
        // The flag is removed after the screen has opened, so the assertion below checks that
        // accepting writes it.
        prefs.edit().remove("cgu_agreement").commit()
        activity.await<CguValidationFragment>().click(R.id.cgu_accept)
        waitUntil { activity.shown<CguValidationFragment>() == null }
        assertTrue(prefs.getBoolean("cgu_agreement", false))
        // Relaunching with the same intent after acceptance must not ask for the terms again.
        assertNull(launch<LoginActivity>(activity.intent).also { opened += it }.get().shown<CguValidationFragment>())
    }

    @Test
    fun playAtOnceWithAValidFirstnameStartsTheStory() {
        val activity = openLogin()
        activity.findViewById<View>(R.id.login_play).performClick()
        val popup = activity.await<FirstnameFragment>()
        // The first value leaves the button disabled, while the second, with a space, is accepted.
        popup.type(R.id.firstname_edit, "Mi4")
        assertFalse(popup.requireView().findViewById<View>(R.id.firstname_button).isEnabled)
        popup.type(R.id.firstname_edit, "Mina Rose")
        popup.click(R.id.firstname_button)

        // Playing at once creates the player on the server and stores its keys, and the story
        // opens with its story and storyType extras.
        val next = nextStartedActivity()
        assertEquals(StoryActivity::class.java.name, next.component!!.className)
        assertNotNull(next.getParcelableExtra("story"))
        assertNotNull(next.getStringExtra("storyType"))
        // single() fails unless exactly one player exists, the one this flow created.
        val player = server.players.single()
        assertEquals("Mina Rose", player.firstName)
        assertEquals(player.publicKey, prefs.getString(Config.publicKey, null))
        assertEquals(player.privateKey, prefs.getString(Config.privateKey, null))
    }

    @Test
    fun logInWithRightCredentialsOpensHome() {
        // Created with these credentials so that the form below matches them.
        val player = server.addPlayer("Mina", "mina@example.com", "password1")
        val activity = openLogin()
        activity.findViewById<View>(R.id.login_login).performClick()
        val popup = activity.await<LoginFragment>()
        popup.type(R.id.login_email, "mina@example.com")
        popup.type(R.id.login_password, "password1")
        // Right credentials end in HomeActivity, with the session passed as a parcelable and the
        // public key stored.
        popup.click(R.id.login_validate)

        val next = nextStartedActivity()
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertEquals("Mina", next.getParcelableExtra<Session>("session")!!.user.firstname)
        assertEquals(player.publicKey, prefs.getString(Config.publicKey, null))
    }

    @Test
    fun wrongPasswordShowsTheServerErrorAndEmptyFieldSendsNothing() {
        server.addPlayer("Mina", "mina@example.com", "password1")
        val activity = openLogin()
        activity.findViewById<View>(R.id.login_login).performClick()
        val popup = activity.await<LoginFragment>()
        popup.type(R.id.login_email, "mina@example.com")
        // With the password empty, the form sends no login request.
        popup.click(R.id.login_validate)
        assertFalse(server.requests.contains("POST /v2/session/login"))
        // Moves the clock 2 s so that a one-second click guard on the validate button lets the
        // next click through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))

        popup.type(R.id.login_password, "wrong-one")
        popup.click(R.id.login_validate)
        // The message popup shows the server's error text as it comes.
        assertEquals("Wrong e-mail or password", activity.await<MessageFragment>().text())
    }

    @Test
    fun forgottenPasswordChecksTheEmailThenSendsIt() {
        server.addPlayer("Mina", "mina@example.com", "password1")
        val activity = openLogin()
        activity.findViewById<View>(R.id.login_login).performClick()
        activity.await<LoginFragment>().click(R.id.login_forgotten)
        val popup = activity.await<ForgottenPasswordFragment>()
        // An address with no domain suffix makes the field's error view visible.
        popup.type(R.id.popup_edit, "mina@example")
        popup.click(R.id.popup_valid)
        assertEquals(View.VISIBLE, popup.requireView().findViewById<View>(R.id.popup_edit_error).visibility)

        popup.type(R.id.popup_edit, "mina@example.com")
        // Two more seconds of clock time, past the click guard, before the valid address is sent.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        popup.click(R.id.popup_valid)
        // Success shows forgotten_email_message in the message popup, and the request reaches the
        // server.
        assertEquals(activity.getString(R.string.forgotten_email_message), activity.await<MessageFragment>().text())
        assertTrue(server.requests.contains("POST /v2/session/password/forgotten"))
    }

    @Test
    fun facebookLogInWithAKnownAccountOpensHome() {
        // The server knows this Facebook id, so Facebook sign-in leads straight to Home.
        server.addPlayer("Mina", facebookId = "fb-1")
        val activity = openLogin()
        // signInNext primes the Facebook login manager with the account that the next Facebook
        // login returns.
        LoginManager.getInstance().signInNext("fb-1", "Mina", "mina@example.com")
        activity.findViewById<View>(R.id.login_facebook).performClick()
        assertEquals(HomeActivity::class.java.name, nextStartedActivity().component!!.className)
    }

    @Test
    fun facebookLogInWithoutAccountFastRegistersWithFacebook() {
        val activity = openLogin()
        // With an unknown Facebook id, the app registers a new player carrying that id through the
        // Facebook sign-in request.
        LoginManager.getInstance().signInNext("fb-2", "Lou", "lou@example.com")
        activity.findViewById<View>(R.id.login_facebook).performClick()
        nextStartedActivity()
        assertEquals("fb-2", server.players.single().facebookId)
        assertTrue(server.requests.contains("POST /v2/session/signin/facebook"))
    }

    @Test
    fun backWithAFacebookTokenAndNoKeysLogsOutOfFacebook() {
        val activity = openLogin()
        // The token that signInNext returns is made current, as if signed in through Facebook with
        // no keys stored.
        AccessToken.setCurrentAccessToken(LoginManager.getInstance().signInNext("fb-3", "Lou", null))
        // Back must log out of Facebook, and waitUntil fails after its timeout if the token stays.
        activity.onBackPressed()
        waitUntil { AccessToken.getCurrentAccessToken() == null }
    }
}
