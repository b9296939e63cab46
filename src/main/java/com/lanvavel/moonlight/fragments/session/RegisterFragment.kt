/*
 * Shows the registration form and runs registration in three steps. A click asks the server to
 * check the e-mail. A valid answer starts the registration. The session that comes back is stored
 * as the player's. Two fields tie these steps together: pendingEmail marks a check in flight, and
 * registering marks a registration in flight. The LiveData objects belong to the shared
 * SessionViewModel and replay their last value to a new observer. Without these two flags, a stale
 * answer or session would start a registration or open the success popup.
 */
package com.lanvavel.moonlight.fragments.session

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.fragments.alert.MessageFragment
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.utils.isValidEmail
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import com.lanvavel.moonlight.views.ValidatableEditText
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Creates the player's account: the e-mail is checked with the server first, then the account is
 * registered (a fast-registered player's account is completed) and its session replaces the
 * player's one.
 */
class RegisterFragment : CommonPopup() {
    /**
     * Koin's sharedViewModel takes the ViewModel of the hosting activity. Its LiveData can
     * therefore already hold values from an earlier screen.
     */
    private val mSessionViewModel: SessionViewModel by sharedViewModel()
    private val mPlayerData: PlayerData by inject()
    private val mAppManager: AppManager by inject()

    /**
     * Set on click and cleared by the first emailValid answer. While it is null, the emailValid
     * and registrationData observers ignore what they receive.
     */
    private var pendingEmail: String? = null
    /**
     * True from the register call until a non-null session arrives. Only then is the session taken
     * as the result of this registration.
     */
    private var registering = false

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_register, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val email = view.findViewById<ValidatableEditText>(R.id.register_email)
        val password = view.findViewById<ValidatableEditText>(R.id.register_password)
        val confirm = view.findViewById<ValidatableEditText>(R.id.register_confirm)
        val error = view.findViewById<TextView>(R.id.register_error)
        val button = view.findViewById<Button>(R.id.register_button)

        // Each field gets a check on its own text. For example, "abc" fails the password check
        // (fewer than 8 characters) and "abcdefgh" passes.
        email.validations.add { it.isValidEmail() }
        password.validations.add { it.length >= 8 }
        // The confirmation compares itself with the password text at the moment it is validated. A
        // later password edit must therefore validate it again (see the password listener).
        confirm.validations.add { it.length >= 8 && it == password.text.toString() }
        // Any edit hides the last server error. The button is enabled only when all three fields
        // report isChecked.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                error.visibility = View.GONE
                button.isEnabled = email.isChecked && password.isChecked && confirm.isChecked
            }
        }
        email.addTextChangedListener(watcher)
        // Delegates the unused callbacks to watcher. The confirmation is validated again before
        // the button state is computed. For example, changing the password after a matching
        // confirmation makes the confirmation fail and disables the button.
        password.addTextChangedListener(object : TextWatcher by watcher {
            override fun afterTextChanged(s: Editable?) {
                confirm.validate()
                watcher.afterTextChanged(s)
            }
        })
        confirm.addTextChangedListener(watcher)
        // Stays disabled until edits make all three fields pass.
        button.isEnabled = false

        // Registration never starts here. Only the server's answer to the e-mail check can start
        // it.
        button.setOnSingleClickListener {
            pendingEmail = email.text.toString()
            mSessionViewModel.checkEmail(email.text.toString())
        }

        // The password is read when the answer arrives, not when the button was clicked.
        mSessionViewModel.emailValid.observe(viewLifecycleOwner) { valid ->
            val checkedEmail = pendingEmail ?: return@observe
            pendingEmail = null
            if (valid) {
                registering = true
                // The third argument is true while the player is not registered.
                mSessionViewModel.register(checkedEmail, password.text.toString(), !mPlayerData.isRegistered())
            }
        }

        // Posted just before emailValid, so a pending check tells this answer from an older one.
        mSessionViewModel.registrationData.observe(viewLifecycleOwner) { data ->
            if (pendingEmail == null) return@observe
            // Nothing here hides the error again. The next edit hides it through the text watcher.
            data.error?.let {
                error.text = it.message
                error.visibility = View.VISIBLE
            }
        }

        // The flag is cleared first, so each register call handles only one session.
        mSessionViewModel.sessionData.observe(viewLifecycleOwner) { session ->
            if (!registering || session == null) return@observe
            registering = false
            // The new keys go both to ApiService and to the preferences under the Config key
            // names.
            ApiService.publicKey = session.userSession.publicKey
            ApiService.privateKey = session.userSession.privateKey
            mAppManager.setPref(Config.publicKey, ApiService.publicKey)
            mAppManager.setPref(Config.privateKey, ApiService.privateKey)
            mPlayerData.session = session
            mPlayerData.hasData = true
            // Opens the success message as a new popup.
            openNewPopup(MessageFragment.newInstance(getString(R.string.register_success), MessageFragment.MessageType.SUCCESS))
        }
    }
}
