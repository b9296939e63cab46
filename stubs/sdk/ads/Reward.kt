// Stand-in for the Google Mobile Ads rewarded video API (com.google.android.gms.ads.reward): an ad
// loads and rewards only after a test's RewardedVideoAd.fillNext call; otherwise loading fails
// with no fill.
package com.google.android.gms.ads.reward

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

interface RewardItem {
    val type: String
    val amount: Int
}

private class Reward(override val type: String, override val amount: Int) : RewardItem

interface RewardedVideoAdListener {
    fun onRewarded(reward: RewardItem)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoCompleted()
}

class RewardedVideoAd internal constructor() {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    private var reward: RewardItem? = null
    val isLoaded get() = reward != null

    /**
     * adUnitId and request are ignored, while the Mobile Ads SDK requests an ad for that unit.
     */
    fun loadAd(adUnitId: String, request: AdRequest) {
        val fill = next
        next = null
        Handler(Looper.getMainLooper()).post {
            reward = fill
            if (fill != null) rewardedVideoAdListener?.onRewardedVideoAdLoaded()
            else rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    /** Plays the loaded ad through to its reward; does nothing when none is loaded. */
    fun show() {
        val item = reward ?: return
        reward = null
        // Opened, started, completed, rewarded and closed all arrive synchronously inside show,
        // whereas the Mobile Ads SDK reports them as the user watches.
        rewardedVideoAdListener?.run {
            onRewardedVideoAdOpened()
            onRewardedVideoStarted()
            onRewardedVideoCompleted()
            onRewarded(item)
            onRewardedVideoAdClosed()
        }
    }

    companion object {
        private var next: RewardItem? = null

        /** Test hook: the next loadAd fills, and its ad rewards this amount. */
        @JvmStatic
        fun fillNext(amount: Int, type: String = "action points") {
            next = Reward(type, amount)
        }
    }
}
