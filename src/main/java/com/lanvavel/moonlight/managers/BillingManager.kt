/*
 * Wraps a Play Billing client for in-app products whose IDs come from the in_app_products string
 * array. Construction loads those IDs into a reusable query builder and starts the connection. A
 * successful setup enables querySkuDetailsAsync, which fills skuDetails, and purchase, which
 * launches the flow. Results come back through onPurchasesUpdated, which matches each purchase to
 * its loaded SkuDetails and forwards it to the listener. The caller then consumes with
 * consumeAsync, and onConsumeResponse reports the outcome. The inherited loading LiveData is true
 * while setup or a product query is in flight.
 */
package com.lanvavel.moonlight.managers

import android.app.Activity
import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.viewmodels.ApplicationViewModel

class BillingManager(val mContext: Context)
    : ApplicationViewModel(), PurchasesUpdatedListener, ConsumeResponseListener {
    /**
     * The manager itself is the purchase listener, so updates from any launched flow arrive in
     * onPurchasesUpdated.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(mContext)
        .setListener(this)
        .build()
    /**
     * Posted true only on a successful setup and false on disconnect. A BILLING_UNAVAILABLE result
     * posts nothing.
     */
    internal var isConnectionEstablished: MutableLiveData<Boolean> = MutableLiveData()
    val skuDetails = MutableLiveData<List<SkuDetails>>()
    /**
     * Filled once in init and rebuilt on each querySkuDetailsAsync call.
     */
    private val params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()

    internal var isBillingSupported = false
    private var isConsuming = false
    internal var isPurchasing = false
    internal var productRetrieved = false

    /**
     * Null until setListener is called, so callbacks arriving before then are dropped by the ?.
     * calls.
     */
    private var mListener: IBillingManager? = null

    init {
        val skuList: Array<String> = mContext.resources.getStringArray(R.array.in_app_products)
        // The SKU list must be set before startConnection so that any later query has the product
        // IDs.
        params.setSkusList(skuList.asList()).setType(BillingClient.SkuType.INAPP)
        startConnection()
    }

    fun setListener(listener: IBillingManager) {
        mListener = listener
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        // An OK result forwards each purchase and clears isPurchasing.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            purchases.forEach { purchase ->
                getSkuFromPurchase(purchase).apply {
                    mListener?.onPurchasesUpdated(purchase, this)
                }
                isPurchasing = false
            }
        }
        else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            // When the item is already owned, the client's owned in-app purchases are re-read and
            // each is forwarded, so the caller can consume them. isPurchasing is cleared only if
            // that query succeeds.
            val purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            if (purchaseResult.responseCode == BillingClient.BillingResponse.OK) {
                purchaseResult.purchasesList.forEach { purchase ->
                    getSkuFromPurchase(purchase).apply {
                        mListener?.onPurchasesUpdated(purchase, this)
                    }
                }
                isPurchasing = false
            }
        }
        else {
            isPurchasing = false
        }
    }

    private fun getSkuFromPurchase(purchase: Purchase): SkuDetails? {
        // Requires querySkuDetailsAsync to have delivered a list, since value!! throws while
        // skuDetails is still unset. Returns null for a purchase whose SKU was not among the
        // loaded products.
        skuDetails.value!!.forEach { skuDetail ->
            if (skuDetail.sku == purchase.sku) {
                return skuDetail
            }
        }
        return null
    }

    override fun onConsumeResponse(responseCode: Int, purchaseToken: String?) {
        // The listener hears only of successful consumes, but isConsuming is cleared on every
        // response.
        if (responseCode == BillingClient.BillingResponse.OK) {
            mListener?.onConsumeResponse()
        }
        isConsuming = false
    }

    private fun startConnection() {
        // Stays true until setup finishes or the service disconnects.
        loading.postValue(true)
        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                isConnectionEstablished.postValue(false)
                loading.postValue(false)
            }
            override fun onBillingSetupFinished(responseCode: Int) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    isConnectionEstablished.postValue(true)
                    isBillingSupported = true
                }
                else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                    // Other non-OK setup codes leave isBillingSupported and
                    // isConnectionEstablished unchanged.
                    isBillingSupported = false
                }
                loading.postValue(false)
            }
        })
    }

     fun querySkuDetailsAsync() {
        // Does nothing until setup has succeeded.
        if (!isBillingSupported) {
            return
        }
        loading.postValue(true)
        // The response code is ignored. The list is posted as given, and productRetrieved becomes
        // true either way.
        billingClient.querySkuDetailsAsync(params.build()) { _, skuDetailsList ->
            this.skuDetails.postValue(skuDetailsList)
            this.productRetrieved = true
            loading.postValue(false)
        }
    }

    fun purchase(activity: Activity, skuDetails: SkuDetails) {
        if (!isBillingSupported) {
            return
        }
        // Set before launching and cleared in onPurchasesUpdated.
        isPurchasing = true
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        billingClient.launchBillingFlow(activity, flowParams)
    }

    fun consumeAsync(purchaseToken: String) {
        isConsuming = true
        // Takes a token from a Purchase that the listener received.
        billingClient.consumeAsync(purchaseToken, this)
    }

    fun onDestroy() {
        // Closes the connection opened in init, and nothing here reconnects.
        billingClient.endConnection()
    }

    /**
     * The SkuDetails passed with a purchase is null when its SKU was not in the loaded list.
     */
    interface IBillingManager {
        fun onPurchasesUpdated(purchase: Purchase, skuDetail: SkuDetails?)
        fun onConsumeResponse()
    }
}
