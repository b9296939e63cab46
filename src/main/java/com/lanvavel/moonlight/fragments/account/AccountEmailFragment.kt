/*
 * A popup form for changing the account email, with new-email and confirm fields plus a password
 * field unless the player is a Facebook user without a password. The fields validate as the user
 * types, and the results enable or disable the submit button. Submitting sends the email with
 * either the typed password or the current Facebook access token to the shared profile view model.
 * A successful change shows a success message, and clicking it opens the account popup.
 */
package com.lanvavel.moonlight.fragments.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.databinding.FragmentAccountEmailBinding
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.fragments.alert.MessageFragment
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.ProfileViewModel
import com.lanvavel.moonlight.utils.isValidEmail
import com.facebook.AccessToken
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AccountEmailFragment : CommonPopup() {
    // VIEWMODEL
    private val mProfileViewModel by sharedViewModel<ProfileViewModel>()

    // PLAYER
    private val mPlayerData: PlayerData by inject()

    // BINDING
    private lateinit var mBinding: FragmentAccountEmailBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupObservers()
        buildScreen()
    }

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View {
        mBinding = FragmentAccountEmailBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onDetach() {
        // The view model is shared beyond this popup, so its state is reset when the popup
        // detaches.
        mProfileViewModel.reset()
        super.onDetach()
    }

    private fun buildScreen() {
        // VALIDATIONS
        mBinding.accountEmailConfirm.validations.add {
            // Cross-checks the new-email field first. The confirm field then passes only when the
            // new field is already checked, its own text is a valid email, and it matches the new
            // field exactly.
            validateForm(mBinding.accountEmailConfirm)
            mBinding.accountEmailNew.isChecked && it.isValidEmail() && it == mBinding.accountEmailNew.text.toString()
        }
        mBinding.accountEmailPassword.validations.add {
            validateForm(mBinding.accountEmailPassword)
            it.length >= 8
        }
        mBinding.accountEmailNew.validations.add {
            validateForm(mBinding.accountEmailNew)
            it.isValidEmail()
        }

        // WATCHER
        val watcher = object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) {
                validateForm(null)
                // This overrides the value just set by validateForm(null). With the password
                // hidden, only the confirm field decides; otherwise the password field must pass
                // its eight-character check too.
                mBinding.accountEmailButton.isEnabled = if (mBinding.accountEmailPassword.visibility == View.INVISIBLE) {
                    mBinding.accountEmailConfirm.isChecked
                } else {
                    mBinding.accountEmailPassword.isChecked && mBinding.accountEmailConfirm.isChecked
                }
            }
        }
        mBinding.accountEmailConfirm.addTextChangedListener(watcher)
        mBinding.accountEmailNew.addTextChangedListener(watcher)

        // A Facebook user without a password has none to type, so the field is hidden and never
        // watched, and the access token is sent instead.
        if (mPlayerData.isFacebookUser() && !mPlayerData.session.user.hasPassword) {
            mBinding.accountEmailPassword.visibility = View.INVISIBLE
        } else {
            mBinding.accountEmailPassword.addTextChangedListener(watcher)
        }

        // ACTIONS
        mBinding.accountEmailButton.setOnClickListener {
            val email = mBinding.accountEmailNew.text.toString()
            val password: String
            val accessToken: String
            // For example, a Facebook user with no current token sends an empty password and an
            // empty token, so the guard below blocks the request.
            if (mPlayerData.isFacebookUser()) {
                password = ""
                accessToken = AccessToken.getCurrentAccessToken()?.token ?: ""
            } else {
                password = mBinding.accountEmailPassword.text.toString()
                accessToken = ""
            }
            if (email.isValidEmail() && email == mBinding.accountEmailConfirm.text.toString() && (password.isNotEmpty() || accessToken.isNotEmpty())) {
                mProfileViewModel.editEmail(email, password, accessToken)
            }
        }
    }

    private fun setupObservers() {
        mProfileViewModel.emailChangeSuccess.observe(viewLifecycleOwner, {
            // Only a true value opens the success message; false is ignored.
            if (!it) return@observe
            openNewPopup(MessageFragment.newInstance(getString(R.string.account_changed_email), MessageFragment.MessageType.SUCCESS).setOnClickListener {
                openNewPopup(AccountFragment())
            })
        })
    }

    private fun validateForm(from: EditText?) {
        if (from == mBinding.accountEmailNew) {
            // The focus check stops recursion. The other field's validation calls back here, but
            // that field is not focused, so it does not re-validate this one again.
            if (mBinding.accountEmailNew.isFocused) {
                mBinding.accountEmailConfirm.validate()
            }
        }
        if (from == mBinding.accountEmailConfirm) {
            if (mBinding.accountEmailConfirm.isFocused) {
                mBinding.accountEmailNew.validate()
            }
        }
        // The button state set here may be overwritten by the text watcher, which also considers
        // the password field.
        mBinding.accountEmailButton.isEnabled = mBinding.accountEmailConfirm.isChecked
                && mBinding.accountEmailNew.isChecked
    }
}
