/*
 * Shows the player's account screen as a popup that opens sub-popups for account changes and links
 * or unlinks Facebook. The layout is inflated into the popup's content area and bound to the
 * injected player data and to this fragment, so layout expressions can call its public methods.
 * Facebook link results come back through onActivityResult and are handed to the shared view
 * model's callback manager.
 */
package com.lanvavel.moonlight.fragments.account

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.lanvavel.moonlight.databinding.FragmentAccountBinding
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.fragments.session.RegisterFragment
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.FacebookViewModel
import com.lanvavel.moonlight.utils.alertSelf
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AccountFragment: PopupFragment(true) {

    private lateinit var mBinding: FragmentAccountBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mBinding = FragmentAccountBinding.inflate(LayoutInflater.from(activity), contentView, true)
        addView(mBinding.root)

        // Gives the layout's bindings the view's lifecycle, so lifecycle-aware data they observe
        // can refresh while the view is alive.
        mBinding.lifecycleOwner = viewLifecycleOwner

        mBinding.mPlayerData = mPlayerData
        mBinding.context = this

        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ALL_AND_PREVIOUS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarding here lets the Facebook login started by linkFacebook deliver its result;
        // without it the link callback would not fire.
        mFacebookViewModel.callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    // Account

    fun openDeleteAccountFragment() {
        alertSelf(
            AccountDeleteFragment(),
            appActivity
        )
    }

    fun openAccountPasswordFragment() {
        alertSelf(
            AccountPasswordFragment(),
            appActivity
        )
    }

    fun openAccountEmailFragment() {
        alertSelf(
            AccountEmailFragment(),
            appActivity
        )
    }

    fun openFirstnameFragment() = alertSelf(FirstnameFragment.newInstance(cancelable = false), appActivity)

    fun openRegisterFragment() = alertSelf(RegisterFragment(), appActivity)

    fun openAccountAvatarFragment() = alertSelf(AccountAvatarFragment(), appActivity)

    // Facebook

    fun linkFacebook() {
        // The non-null assertion throws if this is called while the fragment is detached from its
        // activity.
        mFacebookViewModel.link(activity!!)
    }

    fun unlinkFacebook() {
        mFacebookViewModel.unlink()
    }

    // ViewModels, datas, etc...

    private val mPlayerData: PlayerData by inject()
    /**
     * Koin scopes this to the host activity, so other fragments of that activity share the same
     * instance and callback manager.
     */
    private val mFacebookViewModel: FacebookViewModel by sharedViewModel()
}
