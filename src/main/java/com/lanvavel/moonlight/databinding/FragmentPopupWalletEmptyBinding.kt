/*
 * Binds the wallet-empty popup layout by hand. Assigning any of the three variables marks the
 * binding dirty and schedules bind. bind sets the free view's visibility, then re-registers four
 * LiveData slots from the current RemoteConfigService so that their changes also trigger a rebind.
 * The click listeners are set once in init and read the fragment variable only when clicked, so a
 * fragment assigned later still receives the clicks.
 */
package com.lanvavel.moonlight.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import com.lanvavel.moonlight.BR
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.alert.WalletEmptyAlertFragment
import com.lanvavel.moonlight.services.firebase.RemoteConfigService

/**
 * fragment_popup_wallet_empty: the bank button, and the rewarded video button that follows
 * RemoteConfigService (shown when ad rewards are enabled, usable when an ad is available and none
 * is loading, labelled with the countdown text).
 */
class FragmentPopupWalletEmptyBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root, 4) {
    var fragment: WalletEmptyAlertFragment? by variable(null)
    var remoteConfig: RemoteConfigService? by variable(null)
    var isFreeLevel: Boolean by variable(false)

    /**
     * Looked up once, since bind runs on every change and only updates these views.
     */
    private val free: View = root.findViewById(R.id.wallet_empty_free)
    private val ad: Button = root.findViewById(R.id.wallet_empty_ad)

    init {
        // The clicked view is passed on to reloadAccountCurrencies, as android:onClick handlers
        // receive it.
        root.findViewById<View>(R.id.wallet_empty_bank).setOnClickListener { fragment?.reloadAccountCurrencies(it) }
        ad.setOnClickListener { fragment?.adClicked() }
    }

    override fun bind() {
        free.visibility = if (isFreeLevel) View.VISIBLE else View.GONE
        val config = remoteConfig
        // Slots 0 to 3 match the liveDataCount of 4 given to LayoutBinding; registering null
        // clears a slot when remoteConfig is unset.
        updateLiveDataRegistration(0, config?.isAdRewardEnabled)
        updateLiveDataRegistration(1, config?.isAdAvailable)
        updateLiveDataRegistration(2, config?.isLoading)
        updateLiveDataRegistration(3, config?.timerTextFormatted)
        // Without a config, the ad button keeps the state it had after the last bind.
        if (config == null) return
        ad.visibility = if (config.isAdRewardEnabled.value == true) View.VISIBLE else View.GONE
        // A null isAdAvailable counts as unavailable and a null isLoading as not loading, so an
        // available ad that is not loading enables the button.
        ad.isEnabled = config.isAdAvailable.value == true && config.isLoading.value != true
        // With no countdown text yet, the button falls back to the watch_video string.
        ad.text = config.timerTextFormatted.value ?: root.context.getString(R.string.watch_video)
    }

    /**
     * Returning false for an unknown id tells the data binding caller that the variable was not
     * set.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        when (variableId) {
            BR.fragment -> fragment = value as WalletEmptyAlertFragment?
            BR.remoteConfig -> remoteConfig = value as RemoteConfigService?
            BR.isFreeLevel -> isFreeLevel = value as Boolean
            else -> return false
        }
        return true
    }
}
