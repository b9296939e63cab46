// Stand-in for the Play Billing library (v1 API as the app calls it): lists the asked products with
// prices taken from the last number in their id, and answers unpaid (USER_CANCELED) unless a test has
// called BillingClient.approveNextPurchase().
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener) {
    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(context, listener!!)
    }

    private val main = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always reports OK and never calls onBillingServiceDisconnected, unlike Play
        // Billing, which can answer BILLING_UNAVAILABLE or lose the service.
        main.post { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    /** Nothing to close: the stand-in holds no service connection. */
    fun endConnection() {}

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // Every asked id gets a listing, even one the store would not know, unlike Play Billing,
        // which leaves unknown SKUs out; e.g. "points_500" gives n = 500, price "5.00 €" and
        // 5,000,000 micros, and an id with no digits costs 0.
        val details = params.skusList.map { sku ->
            val n = Regex("\\d+").findAll(sku).lastOrNull()?.value?.toLong() ?: 0L
            SkuDetails(sku, params.skuType, "$n action points (Moonlight)",
                String.format(Locale.US, "%.2f €", n / 100.0), n * 10_000, "EUR")
        }
        main.post { listener.onSkuDetailsResponse(BillingResponse.OK, details) }
    }

    /** Reports the outcome through the PurchasesUpdatedListener; unpaid unless a test approved it. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val sku = params.skuDetails.sku
        // Decided at once with no purchase screen: already owned, else paid only after
        // approveNextPurchase, else cancelled; Play Billing lets the user decide.
        val code = when {
            owned.any { it.sku == sku } -> BillingResponse.ITEM_ALREADY_OWNED
            approveNext -> BillingResponse.OK
            else -> BillingResponse.USER_CANCELED
        }
        var purchases: List<Purchase>? = null
        if (code == BillingResponse.OK) {
            approveNext = false
            val json = JSONObject().put("orderId", "GPA.${UUID.randomUUID()}").put("packageName", context.packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString()).toString()
            // The signature is a SHA-256 hash of the JSON, not an RSA signature made with the
            // app's Play key, so a check against that key fails.
            val signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.toByteArray()), Base64.NO_WRAP)
            purchases = listOf(Purchase(json, signature).also { owned.add(it) })
        }
        main.post { listener.onPurchasesUpdated(code, purchases) }
        return BillingResponse.OK
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResponse.OK, owned.toList())

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        val code = if (owned.removeAll { it.purchaseToken == purchaseToken }) BillingResponse.OK else BillingResponse.ITEM_NOT_OWNED
        main.post { listener.onConsumeResponse(code, purchaseToken) }
    }

    companion object {
        private var approveNext = false
        /** Purchases made and not consumed yet, shared by every client like a store account. */
        private val owned = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** Test hook: the next launchBillingFlow goes through as paid. */
        @JvmStatic
        fun approveNextPurchase() {
            approveNext = true
        }
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}

class SkuDetails(val sku: String, val type: String, val title: String, val price: String,
                 val priceAmountMicros: Long, val priceCurrencyCode: String)

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** A purchase as the store describes it: its JSON and that JSON's signature. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String get() = json.optString("orderId")
    val sku: String get() = json.optString("productId")
    val purchaseToken: String get() = json.optString("purchaseToken")

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>)
}
