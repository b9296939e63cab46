/*
 * Shows a popup for an empty wallet, offering either the bank or a rewarded ad. The free-level
 * flag is read from the injected PlayerData session in onCreate. It is then bound into the layout
 * together with the fragment and RemoteConfigService, so the layout can call
 * reloadAccountCurrencies and adClicked. When an ad reward is earned, the callback forwards the
 * remote-config reward amount to the shared MarketingViewModel.
 */
package com.lanvavel.moonlight.fragments.alert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.lanvavel.moonlight.BR
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.ApplicationActivity
import com.lanvavel.moonlight.delegates.IConnectedMenuHandler
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.MarketingViewModel
import com.lanvavel.moonlight.services.firebase.RemoteConfigService
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class WalletEmptyAlertFragment :
    PopupFragment() {
    private val mMarketingViewModel by sharedViewModel<MarketingViewModel>()
    private val mPlayerData: PlayerData by inject()

    private val adLoadCallback = object : RewardedAdLoadCallback() {}
    private val adCallBack = object : RewardedAdCallback() {
        // The amount is read from remote config when the reward is earned, not when the popup
        // opens.
        override fun onUserEarnedReward(reward: RewardItem) {
            mMarketingViewModel.validateNewAdReward(RemoteConfigService.getFirebaseAdRewardAmount())
        }
    }

    /**
     * Stays false when the session has no marketing data.
     */
    private var isFreeLevel: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs in onCreate, so the flag is already set before onViewCreated binds it.
        mPlayerData.session.marketing?.let {
            this.isFreeLevel = it.freeLevel
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(activity),
            R.layout.fragment_popup_wallet_empty,
            contentView,
            true
        )
        // Using viewLifecycleOwner ties the binding's observation to the view's lifecycle rather
        // than the fragment's.
        binding.lifecycleOwner = viewLifecycleOwner
        // Generated data binding variable ids: fragment, remote config, free level flag
        binding.setVariable(BR.fragment, this)
        binding.setVariable(BR.remoteConfig, RemoteConfigService)
        // The flag is passed as a plain Boolean, so later changes to it do not reach the layout.
        binding.setVariable(BR.isFreeLevel, isFreeLevel)

        addView(binding.root)

        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ONE)
    }

    /**
     * The view is disabled first to block repeat taps. The popup then closes by its tag before the
     * bank opens. If the activity is not of the cast type, that step is skipped.
     */
    fun reloadAccountCurrencies(view: View) {
        view.isEnabled = false
        (activity as? ApplicationActivity)?.closeButtonAction(tag)
        (activity as? IConnectedMenuHandler)?.openBank(view)
    }

    /**
     * The activity and both callbacks go to RemoteConfigService, which handles loading and showing
     * the ad.
     */
    fun adClicked() {
        RemoteConfigService.adClicked(appActivity, adLoadCallback, adCallBack)
    }
}
