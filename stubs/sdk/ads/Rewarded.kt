// Stand-in for the Google Mobile Ads rewarded API (com.google.android.gms.ads.rewarded): an ad
// loads and rewards only after a test's RewardedAd.fillNext call; otherwise loading fails with no
// fill.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

interface RewardItem {
    val type: String
    val amount: Int
}

private class Reward(override val type: String, override val amount: Int) : RewardItem

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    abstract fun onUserEarnedReward(reward: RewardItem)
    open fun onRewardedAdFailedToShow(errorCode: Int) {}

    companion object {
        const val ERROR_CODE_NOT_READY = 2
    }
}

/**
 * adUnitId is not kept, while the Mobile Ads SDK loads ads for that unit.
 */
class RewardedAd(context: Context, adUnitId: String) {
    private var reward: RewardItem? = null

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        val fill = next
        next = null
        Handler(Looper.getMainLooper()).post {
            reward = fill
            if (fill != null) callback.onRewardedAdLoaded() else callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    /** Plays the loaded ad through to its reward; an ad shows once. */
    fun show(activity: Activity, callback: RewardedAdCallback) {
        val item = reward ?: return callback.onRewardedAdFailedToShow(RewardedAdCallback.ERROR_CODE_NOT_READY)
        reward = null
        // Opened, reward and closed all run synchronously within show, whereas the Mobile Ads SDK
        // calls them as the ad plays and is dismissed.
        callback.onRewardedAdOpened()
        callback.onUserEarnedReward(item)
        callback.onRewardedAdClosed()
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
