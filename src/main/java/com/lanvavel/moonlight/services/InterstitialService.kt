/*
 * Wraps one interstitial ad. preload requests an ad only when none is loaded or loading, and show
 * displays it to players who have data. Closing the ad triggers the next preload, so the service
 * holds a fresh ad for the next popup.
 */
package com.lanvavel.moonlight.services

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.PlayerData

/**
 * Keeps one interstitial ad loaded ahead and shows it when a popup asks for it; signed-out players
 * (no player data) are shown none.
 */
class InterstitialService(mContext: Context, private val mPlayerData: PlayerData) {
    /**
     * The listener is attached when the ad object is built, before any load, so every close is
     * heard.
     */
    private val interstitialAd = InterstitialAd(mContext).apply {
        adUnitId = mContext.getString(R.string.admob_interstitial_id)
        // The next ad is requested once the shown one is closed.
        adListener = object : AdListener() {
            override fun onAdClosed() = preload()
        }
    }

    fun preload() {
        // Skipping when an ad is loaded or loading avoids throwing away a ready ad or starting a
        // second request.
        if (!interstitialAd.isLoaded && !interstitialAd.isLoading) {
            interstitialAd.loadAd(AdRequest.Builder().build())
        }
    }

    /** Does nothing when no ad is loaded. */
    fun show() {
        // Player data decides whether the ad is shown; without data the loaded ad stays ready for
        // a later call.
        if (mPlayerData.hasData && interstitialAd.isLoaded) {
            interstitialAd.show()
        }
    }
}
