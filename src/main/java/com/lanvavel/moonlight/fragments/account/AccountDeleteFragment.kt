/*
 * Deletes the account through the shared ProfileViewModel. The confirm button disables itself and
 * requests the deletion. deleteSuccess then either re-enables the button on failure or signs the
 * player out: it logs out of Facebook when a Facebook token exists, drops the stored keys and
 * redirects to login.
 */
package com.lanvavel.moonlight.fragments.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.models.viewmodels.ProfileViewModel
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Asks before deleting the player's account; once deleted, the player is signed out to the login
 * screen.
 */
class AccountDeleteFragment : CommonPopup() {
    private val mProfileViewModel: ProfileViewModel by sharedViewModel()

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_account_delete, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.account_delete_confirm).setOnSingleClickListener {
            // Disabled before the request, so a second tap cannot send another delete while one is
            // pending.
            it.isEnabled = false
            mProfileViewModel.deleteAccount()
        }

        mProfileViewModel.deleteSuccess.observe(viewLifecycleOwner) { success ->
            if (!success) {
                // On failure the button comes back so that the player can retry.
                view.findViewById<Button>(R.id.account_delete_confirm).isEnabled = true
                return@observe
            }
            // The account no longer exists: no logout request, the keys are dropped locally.
            if (AccessToken.getCurrentAccessToken() != null) LoginManager.getInstance().logOut()
            appActivity.removeKeys()
            appActivity.redirectToLogin()
        }
    }

    override fun onDetach() {
        // Clears the shared view model, so a later popup does not act on this popup's
        // deleteSuccess.
        mProfileViewModel.reset()
        super.onDetach()
    }
}
