/*
 * Collects an e-mail and a password and hands them to the shared SessionViewModel. One watcher on
 * both fields enables the button while both are non-empty. A click reads both fields again, tells
 * LoginActivity the login type and starts login. The forgotten link shows
 * ForgottenPasswordFragment with its texts and an e-mail input type.
 */
package com.lanvavel.moonlight.fragments.session

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.LoginActivity
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.models.viewmodels.SessionViewModel
import com.lanvavel.moonlight.utils.isValidEmail
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import com.lanvavel.moonlight.views.ValidatableEditText
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * E-mail and password log in; LoginActivity follows the session it brings. Also opens the
 * forgotten password popup.
 */
class LoginFragment : PopupFragment() {
    private val mSessionViewModel: SessionViewModel by sharedViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_login)
        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ONE)

        val email = view.findViewById<ValidatableEditText>(R.id.login_email)
        val password = view.findViewById<ValidatableEditText>(R.id.login_password)
        val button = view.findViewById<Button>(R.id.login_validate)

        // This validation sets the field's own state; the button check below looks only at
        // emptiness.
        email.validations.add { it.isValidEmail() }
        // One watcher is shared by both fields, since a change to either can flip the button.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                button.isEnabled = !email.text.isNullOrEmpty() && !password.text.isNullOrEmpty()
            }
        }
        email.addTextChangedListener(watcher)
        password.addTextChangedListener(watcher)
        // Starts disabled, since both fields are empty.
        button.isEnabled = false

        button.setOnSingleClickListener {
            val emailText = email.text.toString()
            val passwordText = password.text.toString()
            // A click with an empty field does nothing; outside a LoginActivity the login type is
            // not set, but login is still sent.
            if (emailText.isEmpty() || passwordText.isEmpty()) return@setOnSingleClickListener
            (activity as? LoginActivity)?.setLoginType(LoginActivity.LoginType.LOGIN)
            mSessionViewModel.login(emailText, passwordText)
        }

        view.findViewById<View>(R.id.login_forgotten).setOnSingleClickListener {
            // The input type is set on the instance after newInstance; combining the text class
            // with the e-mail variation asks for an e-mail keyboard.
            appActivity.showFragment(
                ForgottenPasswordFragment.newInstance(
                    getString(R.string.forgotten_popup_title),
                    getString(R.string.forgotten_popup_hint),
                    getString(R.string.forgotten_popup_button)
                ).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
            )
        }
    }
}
