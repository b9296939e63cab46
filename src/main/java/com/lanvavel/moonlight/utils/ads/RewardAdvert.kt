/*
 * Wraps one rewarded video ad from the Mobile Ads SDK and exposes its events as optional lambdas
 * plus a `loaded` LiveData. loadAd registers this object as the ad's listener and then requests
 * the ad. Each SDK callback logs, calls its lambda if one is set, and then rechecks isLoaded. show
 * and removeAllListeners act on the same ad instance.
 */
package com.lanvavel.moonlight.utils.ads

import android.app.Activity
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

class RewardAdvert(ctx: Activity, private val unitId: String) : RewardedVideoAdListener {

    private val ad: RewardedVideoAd = MobileAds.getRewardedVideoAdInstance(ctx)
    /**
     * This holds the last isLoaded value seen by updateLoadStatus. Because it starts at false, a
     * first check that finds false posts nothing, so `loaded` stays unset until an ad has loaded.
     */
    private var prevLoaded = false

    fun show() {
        ad.show()
    }

    /**
     * This emits true or false only when isLoaded changes, as seen after each SDK callback, so
     * observers never get the same value twice in a row.
     */
    val loaded = MutableLiveData<Boolean>()

    private fun updateLoadStatus() {
        // Example: if prevLoaded is false and the ad is now loaded, true is posted. Later
        // callbacks while it stays loaded post nothing. Once isLoaded turns false, false is
        // posted.
        if (prevLoaded != ad.isLoaded) {
            // postValue hands the value to the main thread, so this works from whichever thread
            // the SDK callback runs on.
            loaded.postValue(ad.isLoaded)
        }
        prevLoaded = ad.isLoaded
    }

    fun loadAd() {
        // This listener is attached again on every load because removeAllListeners clears it.
        // Without a listener, no hooks run and `loaded` stops changing.
        ad.rewardedVideoAdListener = this

        // The listener is set before the request so that a quick load or failure callback reaches
        // this object.
        ad.loadAd(unitId, AdRequest.Builder().build())
    }

    fun removeAllListeners() {
        ad.rewardedVideoAdListener = null
    }

    /**
     * Each callback lambda below runs before updateLoadStatus, so inside the lambda `loaded` still
     * holds the previous state.
     */
    var onRewardedListener: ((RewardItem) -> Unit)? = null

    override fun onRewarded(reward: RewardItem) {
        Log.d(RewardAdvert::class.java.name, "onRewarded! currency: ${reward.type} amount: ${reward.amount}")
        onRewardedListener?.invoke(reward)
        updateLoadStatus()
    }

    var onRewardedVideoAdLeftApplicationListener: (() -> Unit)? = null

    override fun onRewardedVideoAdLeftApplication() {
        Log.d(RewardAdvert::class.java.name, "onRewardedVideoAdLeftApplication")
        onRewardedVideoAdLeftApplicationListener?.invoke()
        updateLoadStatus()
    }

    var onRewardedVideoAdClosedListener: (() -> Unit)? = null

    override fun onRewardedVideoAdClosed() {
        Log.d(RewardAdvert::class.java.name, "onRewardedVideoAdClosed")
        onRewardedVideoAdClosedListener?.invoke()
        updateLoadStatus()
    }

    var onRewardedVideoAdFailedToLoadListener: ((Int) -> Unit)? = null

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        Log.d(RewardAdvert::class.java.name, "onRewardedVideoAdFailedToLoad[$errorCode]")
        // The SDK error code is passed to the lambda unchanged.
        onRewardedVideoAdFailedToLoadListener?.invoke(errorCode)
        updateLoadStatus()
    }

    var onRewardedVideoAdLoadedListener: (() -> Unit)? = null

    override fun onRewardedVideoAdLoaded() {
        Log.d(RewardAdvert::class.java.name, "onRewardedVideoAdLoaded")
        onRewardedVideoAdLoadedListener?.invoke()
        updateLoadStatus()
    }

    var onRewardedVideoAdOpenedListener: (() -> Unit)? = null

    override fun onRewardedVideoAdOpened() {
        Log.d(RewardAdvert::class.java.name, "onRewardedVideoAdOpened")
        onRewardedVideoAdOpenedListener?.invoke()
        updateLoadStatus()
    }

    var onRewardedVideoStartedListener: (() -> Unit)? = null

    override fun onRewardedVideoStarted() {
        Log.d(RewardAdvert::class.java.name, "onRewardedVideoStarted")
        onRewardedVideoStartedListener?.invoke()
        updateLoadStatus()
    }

    var onRewardedVideoCompletedListener: (() -> Unit)? = null

    override fun onRewardedVideoCompleted() {
        Log.d(RewardAdvert::class.java.name, "onRewardedVideoCompleted")
        onRewardedVideoCompletedListener?.invoke()
        updateLoadStatus()
    }
}
