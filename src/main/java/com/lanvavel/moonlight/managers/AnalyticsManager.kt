/*
 * Forwards two events to the AppsFlyer SDK through its shared instance. The bank reward is sent
 * with no parameters. A purchase is sent as the SDK's purchase event, with its currency and
 * revenue.
 */
package com.lanvavel.moonlight.managers

import android.content.Context
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib

/**
 * Reports the bank's events to AppsFlyer.
 */
object AnalyticsManager {
    private const val BANK_REWARD = "bank_free_level"

    fun trackBankReward(context: Context) {
        AppsFlyerLib.getInstance().trackEvent(context, BANK_REWARD, mapOf<String, Any>())
    }

    /**
     * The amount is passed as a string, exactly as it is given.
     */
    fun trackInAppPurchase(context: Context, currency: String, amount: String) {
        AppsFlyerLib.getInstance().trackEvent(
            context, AFInAppEventType.PURCHASE,
            mapOf<String, Any>(AFInAppEventParameterName.CURRENCY to currency, AFInAppEventParameterName.REVENUE to amount)
        )
    }
}
