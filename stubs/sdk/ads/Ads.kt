// Stand-in for the Google Mobile Ads core (com.google.android.gms.ads): requests and the entry
// point to the rewarded video ad, interstitials; no ad network.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.reward.RewardedVideoAd

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

object MobileAds {
    /**
     * Gives a new RewardedVideoAd on every call, unlike the Mobile Ads SDK, which returns one
     * shared instance.
     */
    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}

abstract class AdListener {
    open fun onAdClosed() {}
}

/** An interstitial loads only after a test's fillNext call; showing it closes it at once. */
class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var isLoading = false
        private set

    /**
     * Tells the AdListener nothing about the outcome; the Mobile Ads SDK calls onAdLoaded or
     * onAdFailedToLoad.
     */
    fun loadAd(request: AdRequest) {
        isLoading = true
        val fill = next
        next = false
        Handler(Looper.getMainLooper()).post { isLoading = false; isLoaded = fill }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        shown++
        adListener?.onAdClosed()
    }

    companion object {
        private var next = false
        /** Interstitials shown so far, for tests. */
        var shown = 0

        /** Test hook: the next loadAd fills. */
        @JvmStatic
        fun fillNext() { next = true }
    }
}
