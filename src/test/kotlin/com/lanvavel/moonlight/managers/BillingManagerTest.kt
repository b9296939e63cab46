/*
 * Tests BillingManager against the billing client the test build provides, collecting every
 * purchase the manager reports through its listener. The main looper is idled after each call
 * because results arrive as posted tasks. The first test shows SKU details come only from a second
 * query; the second walks through a declined purchase, an approved one reported twice with the
 * same token, its consumption, and an update for a product with no details.
 */
package com.lanvavel.moonlight.managers

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.lanvavel.moonlight.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest : AppTest() {
    /**
     * Every reported purchase with its matching SKU details, or null when none matches, in report
     * order.
     */
    private val reported = mutableListOf<Pair<Purchase, SkuDetails?>>()
    private val billing = BillingManager(RuntimeEnvironment.getApplication()).apply {
        setListener(object : BillingManager.IBillingManager {
            override fun onPurchasesUpdated(purchase: Purchase, skuDetail: SkuDetails?) { reported += purchase to skuDetail }
            override fun onConsumeResponse() {}
        })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun skuDetailsAreQueriedOnlyOnceBillingIsSupported() {
        billing.querySkuDetailsAsync()
        idle()
        // The first query comes before billing support is known, so it yields no details.
        assertNull(billing.skuDetails.value)
        billing.querySkuDetailsAsync()
        idle()
        // The fifth detail in the list is expected to be this SKU.
        assertEquals("refill_ml_pa_beliath_5", billing.skuDetails.value!![4].sku)
    }

    @Test
    fun purchaseUpdatesReportPaidAndOwnedPurchasesOnly() {
        // Idling first lets setup work finish before the query.
        idle()
        billing.querySkuDetailsAsync()
        idle()
        val first = billing.skuDetails.value!![0]
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        billing.purchase(activity, first)
        idle()
        // Without an approval the purchase reports nothing and leaves isPurchasing false.
        assertEquals(0, reported.size)
        assertFalse(billing.isPurchasing)

        BillingClient.approveNextPurchase()
        billing.purchase(activity, first)
        idle()
        billing.purchase(activity, first)
        idle()
        assertEquals(listOf(first, first), reported.map { it.second })
        // Both reports carry the same token, since the purchase has not been consumed between
        // them.
        assertEquals(reported[0].first.purchaseToken, reported[1].first.purchaseToken)
        assertFalse(billing.isPurchasing)
        billing.consumeAsync(reported[0].first.purchaseToken)
        idle()

        // A purchase whose product id matches no known detail is still reported, with null
        // details.
        billing.onPurchasesUpdated(BillingClient.BillingResponse.OK, listOf(Purchase("""{"productId":"other"}""", "")))
        assertNull(reported[2].second)
    }
}
