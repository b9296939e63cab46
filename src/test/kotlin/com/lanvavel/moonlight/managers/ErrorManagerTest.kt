/*
 * Tests how server errors reach the player through the launcher's message popup and what closing
 * it does, along with ErrorManager's own sorting of errors. startWithKeys stores a key pair,
 * starts the launcher and waits for a MessageFragment with the expected text, while the fake
 * server's failNext sets the error its next call returns. The last two tests call
 * ErrorManager.storeError directly and read the allErrors stream, whose events are consumed
 * through contentIfNotHandled. ErrorManager's state lasts for the whole process, so the last test
 * puts its overridden code back.
 */
package com.lanvavel.moonlight.managers

import android.content.Context
import android.view.View
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.HomeActivity
import com.lanvavel.moonlight.activities.LauncherActivity
import com.lanvavel.moonlight.activities.LoginActivity
import com.lanvavel.moonlight.fragments.alert.MessageFragment
import com.lanvavel.moonlight.gameserver.ApiError
import com.lanvavel.moonlight.services.api.ApiService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.net.SocketTimeoutException

/** Server errors as the launcher meets them, and how ErrorManager sorts them. */
@RunWith(RobolectricTestRunner::class)
class ErrorManagerTest : AppTest() {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("moonlight", Context.MODE_PRIVATE)
    private var launcher: ActivityController<LauncherActivity>? = null

    @After
    fun closeScreens() { runCatching { launcher?.pause()?.stop()?.destroy() } }

    /** Starts the app with stored keys; returns the message it shows with [text]. */
    private fun startWithKeys(publicKey: String, privateKey: String, text: String): MessageFragment {
        // Resets ApiService to anonymous keys and the store to the given pair alone, so each test
        // starts from the same keys.
        ApiService.publicKey = "anonymous"
        ApiService.privateKey = "anonymous"
        prefs.edit().clear().putString(Config.publicKey, publicKey).putString(Config.privateKey, privateKey).commit()
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup().also { launcher = it }
        var message: MessageFragment? = null
        // Several messages may be added, and only the one whose text matches is returned.
        waitUntil { controller.get().supportFragmentManager.fragments.filterIsInstance<MessageFragment>()
            .firstOrNull { it.view?.findViewById<android.widget.TextView>(R.id.message_text)?.text?.toString() == text }?.also { message = it } != null }
        return message!!
    }

    private fun MessageFragment.close() = requireView().findViewById<View>(R.id.message_button).performClick()

    @Test
    fun staleKeysAskForAuthenticationThenReturnToLogin() {
        val player = server.addPlayer("Mina")
        // A real public key with the wrong private key makes the server ask for authentication.
        val message = startWithKeys(player.publicKey, "not-the-private-key", "Authentication required")
        message.close()
        assertEquals(LoginActivity::class.java.name, nextStartedActivity().component!!.className)
        // Closing the message clears the stored keys and resets ApiService to anonymous before the
        // login screen opens.
        assertNull(prefs.getString(Config.publicKey, null))
        assertEquals("anonymous", ApiService.privateKey)
    }

    @Test
    fun updateRequiredCannotBeClosed() {
        val player = server.addPlayer("Mina")
        server.failNext = ApiError("426.1", "Please update the game")
        val message = startWithKeys(player.publicKey, player.privateKey, "Please update the game")
        // The update message has no close button and cannot be closed with back.
        assertEquals(View.GONE, message.requireView().findViewById<View>(R.id.message_button).visibility)
        assertFalse(message.isClosableOnBack)
    }

    @Test
    fun aServerErrorReturnsHomeOnClose() {
        val player = server.addPlayer("Mina")
        server.failNext = ApiError("500.1", "Something went wrong")
        startWithKeys(player.publicKey, player.privateKey, "Something went wrong").close()
        assertEquals(HomeActivity::class.java.name, nextStartedActivity().component!!.className)
        // The launcher is finishing once home has been started.
        assertTrue(launcher!!.get().isFinishing)
    }

    @Test
    fun anHttpErrorWhoseBodyIsNotTheApisJsonFallsBackToCodeZero() {
        // A 502 whose body is HTML, not the API's JSON error, gives code 0.
        val error = ErrorManager.storeError(retrofit2.HttpException(retrofit2.Response.error<Any>(502,
            okhttp3.ResponseBody.create(okhttp3.MediaType.parse("text/html"), "<html><body>Bad gateway</body></html>"))))
        assertEquals("0", error.code)
        // Delivered and handled here: a post left pending would hold back every later one.
        waitUntil { ErrorManager.allErrors.value?.contentIfNotHandled === error }
    }

    @Test
    fun timeoutGivesTheTimeoutMessageAndOverriddenCodesStayOffTheGeneralStream() {
        // A socket timeout takes the app's timeout string as its message.
        val timeout = ErrorManager.storeError(SocketTimeoutException("timeout"))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_timeout), timeout.message)

        val owner = Robolectric.buildActivity(LauncherActivity::class.java).setup().also { launcher = it }.get()
        // The event on the stream before the 404 is stored, so the test can prove it is not
        // replaced.
        val before = ErrorManager.allErrors.value
        // This subscription puts NOT_FOUND among the overridden codes, which the assertion below
        // shows no longer reach allErrors.
        ErrorManager.subscribeToErrorType(owner, com.lanvavel.moonlight.models.entities.ErrorSpecificCode.NOT_FOUND, {}, true)
        // A 404 with the API's JSON error body, which this test expects to count as NOT_FOUND.
        ErrorManager.storeError(retrofit2.HttpException(retrofit2.Response.error<Any>(404,
            okhttp3.ResponseBody.create(okhttp3.MediaType.parse("application/json"), """{"error":{"code":"404.1","message":"Not found"}}"""))))
        waitUntil { true }
        // The stream must still hold the very same event object, so the 404 never reached it.
        assertSame(before, ErrorManager.allErrors.value)
        before?.contentIfNotHandled // handled here, so no later screen shows it
        // The override lasts as long as the process; later tests need the code back on the stream.
        (ErrorManager::class.java.getDeclaredField("overriddenErrors").apply { isAccessible = true }.get(null) as MutableSet<*>)
            .remove(com.lanvavel.moonlight.models.entities.ErrorSpecificCode.NOT_FOUND)
    }
}
