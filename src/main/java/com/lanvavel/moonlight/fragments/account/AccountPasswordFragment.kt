/*
 * Popup that lets the user change their password, or set a first one when the account has none, in
 * which case the current Facebook access token is sent instead of an old password. onViewCreated
 * attaches rules to the password fields and a text watcher that re-runs validateForm, which
 * enables the submit button only once the new and confirmation fields both pass. The click passes
 * the values to the activity-shared ProfileViewModel. onActivityCreated observes its success and
 * error results, and onDetach resets it.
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
import com.lanvavel.moonlight.databinding.FragmentAccountPasswordBinding
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.fragments.alert.MessageFragment
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.ProfileViewModel
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import com.lanvavel.moonlight.views.ValidatableEditText
import com.facebook.AccessToken
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AccountPasswordFragment : CommonPopup() {
    private lateinit var mBinding: FragmentAccountPasswordBinding
    private val mProfileViewModel: ProfileViewModel by sharedViewModel()
    private val mPlayerData: PlayerData by inject()
    private var mOldPassword: String = ""
    private var mNewPassword: String = ""

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mProfileViewModel.passwordChangeSuccess.observe(viewLifecycleOwner) {
            if (it) {

                // On success, a message popup is opened whose tap leads back to AccountFragment.
                val fragment = MessageFragment.newInstance(
                    getString(R.string.account_changed_pwd),
                    MessageFragment.MessageType.SUCCESS
                )
                fragment.setOnClickListener {
                    openNewPopup(AccountFragment())
                }
                openNewPopup(fragment)

                // L'utilisateur a désormais un mot de passe
                mPlayerData.session.user.hasPassword = true
            }
        }

        // Errors are only shown on the old-password field, and only when that field is visible;
        // otherwise nothing is marked here.
        mProfileViewModel.error.observe(viewLifecycleOwner) {
            if (mPlayerData.session.user.hasPassword) {
                mBinding.accountPasswordOld.state = ValidatableEditText.ValidationState.INVALID
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each rule lambda returns its last expression, so "abcdefgh" (8 chars) passes and
        // "abcdefg" fails; the validateForm call lets an edit here re-check the confirmation
        // field.
        mBinding.accountPasswordNew.validations.add {
            validateForm(mBinding.accountPasswordNew)
            it.length >= 8
        }

        mBinding.accountPasswordConfirm.validations.add {
            validateForm(mBinding.accountPasswordConfirm)
            // The confirmation must be at least 8 chars and equal to the non-empty new password.
            it.length >= 8 && it == mBinding.accountPasswordNew.text.toString() && mBinding.accountPasswordNew.text.toString().isNotEmpty()
        }

        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Passing null skips the cross-field checks and only refreshes the button state.
            override fun afterTextChanged(s: Editable) {
                validateForm(null)
            }
        }

        mBinding.accountPasswordNew.addTextChangedListener(textWatcher)
        mBinding.accountPasswordConfirm.addTextChangedListener(textWatcher)

        if (mPlayerData.session.user.hasPassword) {
            mBinding.accountPasswordOld.validations.add {
                validateForm(mBinding.accountPasswordOld)
                it.length >= 8
            }

            mBinding.accountPasswordOld.addTextChangedListener(textWatcher)

            // Second rule on the new field, added only when an old password exists: it must differ
            // from the old one.
            mBinding.accountPasswordNew.validations.add {
                it != mBinding.accountPasswordOld.text.toString()
            }
        } else {
            mBinding.accountPasswordOld.visibility = View.GONE
        }

        mBinding.accountPasswordButton.setOnSingleClickListener {
            mOldPassword = mBinding.accountPasswordOld.text.toString()
            mNewPassword = mBinding.accountPasswordNew.text.toString()
            // The token is only sent for accounts without a password; otherwise null is sent and
            // the old password is used.
            val token: String? = if (!mPlayerData.session.user.hasPassword) AccessToken.getCurrentAccessToken()?.token else null

            mProfileViewModel.editPassword(mOldPassword, mNewPassword, token)
        }
    }

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View {
        mBinding = FragmentAccountPasswordBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onDetach() {
        // The view model is shared at activity scope and outlives this popup, so it is reset
        // before the fragment detaches.
        mProfileViewModel.reset()
        super.onDetach()
    }

    /**
     * The focus checks let only the field being edited re-validate the other one, so the two rules
     * do not keep triggering each other.
     */
    private fun validateForm(from: EditText?) {
        if (from == mBinding.accountPasswordNew && mBinding.accountPasswordNew.isFocused) {
            mBinding.accountPasswordConfirm.validate()
        }
        if (from == mBinding.accountPasswordConfirm && mBinding.accountPasswordConfirm.isFocused) {
            mBinding.accountPasswordNew.validate()
        }
        // The old-password field's state does not affect whether the button is enabled.
        mBinding.accountPasswordButton.isEnabled = mBinding.accountPasswordConfirm.isChecked && mBinding.accountPasswordNew.isChecked
    }
}
