/*
 * Drives the account popup of the home screen with Robolectric against the test server. Each test
 * adds a player, opens home for that player, taps the account button and then opens a sub-form
 * from it: e-mail, password, delete, first name, register or avatar. Form fields are filled
 * through small View extensions, and the send button's enabled state is checked before it is
 * tapped. Results are checked on the popups, on the server-side Player and on the PlayerData that
 * Koin holds. account() sets home, so it must run before open() or backToAccount(), which look
 * their popups up on that activity, and the last test checks PlayerData on its own, with no
 * screen.
 */
package com.lanvavel.moonlight.fragments.account

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.facebook.login.LoginManager
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.HomeActivity
import com.lanvavel.moonlight.activities.LoginActivity
import com.lanvavel.moonlight.activities.openHome
import com.lanvavel.moonlight.activities.popup
import com.lanvavel.moonlight.activities.tap
import com.lanvavel.moonlight.fragments.alert.MessageFragment
import com.lanvavel.moonlight.fragments.session.RegisterFragment
import com.lanvavel.moonlight.gameserver.Player
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.models.entities.User
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.utils.alertSelf
import com.lanvavel.moonlight.views.ValidatableEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * Set by account(); open() and backToAccount() look their popups up on this activity, so they
     * work only after account() has run in the same test.
     */
    private lateinit var home: HomeActivity
    /**
     * Fetched from Koin on every read rather than cached, so assertions see the instance the app
     * holds at that moment, including after a reset or sign-out.
     */
    private val playerData get() = KoinContextHandler.get().get<PlayerData>()

    /**
     * Opens home signed in as player, clicks the account button and returns the root view of the
     * AccountFragment popup once it is shown.
     */
    private fun account(player: Player): View {
        home = openHome(player)
        home.findViewById<View>(R.id.home_account).performClick()
        return popup<AccountFragment>(home).requireView()
    }

    /**
     * Taps the view with this id inside the receiver popup and returns the root view of the popup
     * of type T that the tap opens on home.
     */
    private inline fun <reified T : Fragment> View.open(id: Int): View {
        tap(findViewById(id))
        return popup<T>(home).requireView()
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.enabled(id: Int) = findViewById<View>(id).isEnabled
    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Taps the success message's button and waits for the account popup it leads back to. */
    private fun backToAccount(message: Int): View {
        val view = popup<MessageFragment>(home).requireView()
        assertEquals(home.getString(message), view.text(R.id.message_text))
        tap(view.findViewById(R.id.message_button))
        // The account popup is looked up only once no MessageFragment is left, so the view
        // returned is the account screen left after the message closes.
        waitUntil { home.supportFragmentManager.fragments.none { it is MessageFragment } }
        return popup<AccountFragment>(home).requireView()
    }

    @Test
    fun showsPlayerAndFacebookState() {
        // A Facebook-linked player: the assertions expect unlink shown, with link and register
        // both hidden.
        val view = account(server.addPlayer("Mina", "mina@example.com", facebookId = "fb-1"))
        // The name arrives asynchronously, so it is waited for, and the other fields are read only
        // after it is there.
        waitUntil { view.text(R.id.account_name) == "Mina" }
        assertEquals("mina@example.com", view.text(R.id.account_email_text))
        assertTrue(view.shown(R.id.account_facebook_unlink))
        assertFalse(view.shown(R.id.account_facebook_link))
        assertFalse(view.shown(R.id.account_register_button))

        // Alerted again, the preloaded account popup is shown again, not added a second time.
        val shown = popup<AccountFragment>(home)
        // alertSelf is expected to return the instance already added, not the new AccountFragment
        // it is called on.
        assertEquals(shown, AccountFragment().alertSelf(home))
        // Flushes queued transactions, so a second add, had one been queued, would appear in the
        // list checked next.
        home.supportFragmentManager.executePendingTransactions()
        assertEquals(listOf(shown), home.supportFragmentManager.fragments.filterIsInstance<AccountFragment>())
    }

    @Test
    fun changesEmail() {
        val player = server.addPlayer("Mina", "mina@example.com", "secret123")
        val form = account(player).open<AccountEmailFragment>(R.id.account_email_change_button)
        form.type(R.id.account_email_new, "new@example.com")
        form.type(R.id.account_email_confirm, "new@example.com")
        // Both e-mails match but the password is still empty, so the button stays disabled until
        // the 9-character password is typed.
        assertFalse(form.enabled(R.id.account_email_button))
        form.type(R.id.account_email_password, "secret123")
        assertTrue(form.enabled(R.id.account_email_button))
        tap(form.findViewById(R.id.account_email_button))
        backToAccount(R.string.account_changed_email)
        // player is the server-side record, so this checks that the change reached the server and
        // not only the screen.
        assertEquals("new@example.com", player.email)
    }

    @Test
    fun emailFormRules() {
        val form = account(server.addPlayer("Mina", "mina@example.com", "secret123")).open<AccountEmailFragment>(R.id.account_email_change_button)
        form.type(R.id.account_email_password, "secret123")
        // An address with no dot after the @ keeps the button disabled, even with a valid
        // password.
        form.type(R.id.account_email_new, "new@example")
        form.type(R.id.account_email_confirm, "new@example")
        assertFalse(form.enabled(R.id.account_email_button))
        form.type(R.id.account_email_new, "new@example.com")
        // Well-formed but differing e-mail and confirmation also keep it disabled.
        form.type(R.id.account_email_confirm, "other@example.com")
        assertFalse(form.enabled(R.id.account_email_button))
        form.type(R.id.account_email_confirm, "new@example.com")
        // A 7-character password keeps the button disabled where the 9-character one enabled it.
        form.type(R.id.account_email_password, "short12")
        assertFalse(form.enabled(R.id.account_email_button))

        // A Facebook player without password needs none.
        val fb = account(server.addPlayer("Ana", "ana@example.com", facebookId = "fb-2")).open<AccountEmailFragment>(R.id.account_email_change_button)
        // With no password on the account, the field is hidden, and two matching e-mails alone
        // enable the button.
        assertFalse(fb.shown(R.id.account_email_password))
        fb.type(R.id.account_email_new, "ana2@example.com")
        fb.type(R.id.account_email_confirm, "ana2@example.com")
        assertTrue(fb.enabled(R.id.account_email_button))
    }

    @Test
    fun changesPasswordAfterAWrongOldOne() {
        val player = server.addPlayer("Mina", "mina@example.com", "secret123")
        val form = account(player).open<AccountPasswordFragment>(R.id.account_password_change_button)
        val old = form.findViewById<ValidatableEditText>(R.id.account_password_old)
        // Set through the kept ValidatableEditText reference so that its state can be polled after
        // the tap.
        old.setText("wrongpass")
        form.type(R.id.account_password_new, "newsecret1")
        form.type(R.id.account_password_confirm, "newsecret1")
        tap(form.findViewById(R.id.account_password_button))
        // The wrong old password shows as INVALID on that field and leaves the server password
        // unchanged; the same form is then reused.
        waitUntil { old.state == ValidatableEditText.ValidationState.INVALID }
        assertEquals("secret123", player.password)

        // Only the old password is corrected; the new and confirm fields keep what was typed
        // before.
        old.setText("secret123")
        tap(form.findViewById(R.id.account_password_button))
        backToAccount(R.string.account_changed_pwd)
        assertEquals("newsecret1", player.password)
        // The local session is updated as well as the server record.
        assertTrue(playerData.session.user.hasPassword)
    }

    @Test
    fun passwordFormRules() {
        val form = account(server.addPlayer("Mina", "mina@example.com", "secret123")).open<AccountPasswordFragment>(R.id.account_password_change_button)
        val new = form.findViewById<ValidatableEditText>(R.id.account_password_new)
        form.type(R.id.account_password_old, "secret123")
        // A 5-character new password keeps the button disabled.
        new.setText("short")
        form.type(R.id.account_password_confirm, "short")
        assertFalse(form.enabled(R.id.account_password_button))
        // A new password equal to the old one marks the new field INVALID and keeps the button
        // disabled, even with a matching confirmation.
        new.setText("secret123")
        form.type(R.id.account_password_confirm, "secret123")
        assertEquals(ValidatableEditText.ValidationState.INVALID, new.state)
        assertFalse(form.enabled(R.id.account_password_button))
        new.setText("secret456")
        // A confirmation that differs by one character also disables the button.
        form.type(R.id.account_password_confirm, "secret457")
        assertFalse(form.enabled(R.id.account_password_button))
    }

    @Test
    fun deletesAccountAndSignsOut() {
        val player = server.addPlayer("Mina", "mina@example.com", "secret123")
        val ask = account(player).open<AccountDeleteFragment>(R.id.account_delete_button)
        tap(ask.findViewById(R.id.account_delete_confirm))
        // Asserted right after the tap with no wait, so the LoginActivity start, the server
        // deletion and the PlayerData reset must all have happened by the time tap() returns.
        assertEquals(LoginActivity::class.java.name, nextStartedActivity().component!!.className)
        assertFalse(server.players.contains(player))
        assertFalse(playerData.hasData)
    }

    @Test
    fun changesFirstname() {
        val player = server.addPlayer("Mina", "mina@example.com", "secret123")
        val form = account(player).open<FirstnameFragment>(R.id.account_firstname_button)
        // The first-name popup cannot be dismissed with back.
        assertFalse(popup<FirstnameFragment>(home).isClosableOnBack)
        // A two-character name containing a digit is rejected: the error is shown and the button
        // is disabled.
        form.type(R.id.firstname_edit, "M1")
        assertFalse(form.enabled(R.id.firstname_button))
        assertTrue(form.shown(R.id.firstname_error))
        form.type(R.id.firstname_edit, "Joanna")
        tap(form.findViewById(R.id.firstname_button))
        // Once saved, the popup closes, the account popup shows the new name after it refreshes,
        // and the server player holds it.
        waitUntil { home.supportFragmentManager.fragments.none { it is FirstnameFragment } }
        val view = popup<AccountFragment>(home).requireView()
        waitUntil { view.text(R.id.account_name) == "Joanna" }
        assertEquals("Joanna", player.firstName)
    }

    @Test
    fun registersAfterATakenEmail() {
        // A second player already owns the e-mail that the form tries first.
        server.addPlayer("Taken", "taken@example.com", "secret123")
        // Created with a name only, so the account popup offers the register button.
        val player = server.addPlayer("Nina")
        val form = account(player).open<RegisterFragment>(R.id.account_register_button)
        form.type(R.id.register_email, "taken@example.com")
        form.type(R.id.register_password, "secret123")
        form.type(R.id.register_confirm, "secret123")
        tap(form.findViewById(R.id.register_button))
        // The server's refusal shows as error text and as EMAIL_KO in SessionViewModel, with
        // emailValid false.
        waitUntil { form.shown(R.id.register_error) }
        assertEquals("This e-mail is already used", form.text(R.id.register_error))
        // Koin's activity-scoped view model, so the same instance is read before and after the
        // retry.
        val sessionViewModel = home.getViewModel<SessionViewModel>()
        assertEquals(SessionViewModel.RegistrationProcessState.EMAIL_KO.flag, sessionViewModel.registrationData.value!!.processState)
        assertEquals(false, sessionViewModel.emailValid.value)

        // Only the e-mail changes; the password and confirmation typed earlier are sent again.
        form.type(R.id.register_email, "nina@example.com")
        tap(form.findViewById(R.id.register_button))
        // Waits for the success message; the fragment itself is not used.
        popup<MessageFragment>(home)
        assertEquals("nina@example.com", player.email)
        assertEquals("secret123", player.password)
        assertTrue(playerData.isRegistered())
        assertEquals(true, sessionViewModel.emailValid.value)
    }

    @Test
    fun choosesAvatar() {
        // Avatar 3 is preset on the server player so that the initial selection can be checked.
        val player = server.addPlayer("Mina", "mina@example.com", "secret123").apply { avatar = 3 }
        val list = account(player).open<AccountAvatarFragment>(R.id.account_avatar_button).findViewById<RecyclerView>(R.id.account_avatar_list)
        // RecyclerView creates no child views until it is measured and laid out, so a 1080×1920
        // pass is forced here; the assertions treat the child index as the avatar number.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val avatars = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.account_avatar_item) }
        assertEquals(listOf(3), avatars.indices.filter { avatars[it].isSelected })
        tap(avatars[5])
        // The tap first reaches the server player, then moves the selection within the same child
        // views, and finally updates the local session's player.
        waitUntil { player.avatar == 5 }
        assertEquals(listOf(5), avatars.indices.filter { avatars[it].isSelected })
        waitUntil { playerData.session.user.player.avatar == 5 }
    }

    @Test
    fun linksAndUnlinksFacebook() {
        val player = server.addPlayer("Mina", "mina@example.com", "secret123")
        val view = account(player)
        // Arms the next Facebook sign-in with id fb-9; tapping link then runs that sign-in, and
        // the id ends up on the server player.
        LoginManager.getInstance().signInNext("fb-9", "Mina", "mina@example.com")
        tap(view.findViewById(R.id.account_facebook_link))
        waitUntil { view.shown(R.id.account_facebook_unlink) }
        assertFalse(view.shown(R.id.account_facebook_link))
        assertEquals("fb-9", player.facebookId)

        // Unlinking clears the server facebookId and swaps the two buttons back.
        tap(view.findViewById(R.id.account_facebook_unlink))
        waitUntil { view.shown(R.id.account_facebook_link) }
        assertNull(player.facebookId)
    }

    @Test
    fun playerDataRegistrationAndReset() {
        val data = PlayerData()
        assertFalse(data.isRegistered())
        // A password alone, or a Facebook id alone, is enough for isRegistered.
        data.session = Session(user = User(hasPassword = true))
        assertTrue(data.isRegistered())
        data.session = Session(user = User(hasFacebookId = true))
        assertTrue(data.isRegistered() && data.isFacebookUser())
        // reset leaves the data neither registered nor holding data, and getEmail returns an empty
        // string.
        data.reset()
        assertFalse(data.isRegistered() || data.hasData)
        assertEquals("", data.getEmail())
    }
}
