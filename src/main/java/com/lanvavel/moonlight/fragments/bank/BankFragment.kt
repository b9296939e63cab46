/*
 * Shows a bank popup of five in-app products and ties a BillingManager to two view models.
 * onViewCreated inflates the layout, creates the billing manager, registers the observers and asks
 * for doubled levels. Once billing connects, SKU details are fetched and configureViews matches
 * each SKU id against the in_app_products array to fill product_1 to product_5. A click either
 * claims the free level through MarketingViewModel or starts a purchase. A reported purchase goes
 * to BankTransactionViewModel, whose success event starts consumption, and the consume callback
 * opens the success popup.
 */
package com.lanvavel.moonlight.fragments.bank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.Observer
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.ApplicationActivity
import com.lanvavel.moonlight.databinding.FragmentBankBinding
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.fragments.alert.FinalizeRegistrationAlertFragment
import com.lanvavel.moonlight.managers.AnalyticsManager
import com.lanvavel.moonlight.managers.BillingManager
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.entities.TransactionDetails
import com.lanvavel.moonlight.models.viewmodels.BankTransactionViewModel
import com.lanvavel.moonlight.models.viewmodels.MarketingViewModel
import com.lanvavel.moonlight.views.layouts.BankProductLayout
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class BankFragment : PopupFragment(false), View.OnClickListener, BillingManager.IBillingManager {

    /**
     * Injected session data, read for the user id, the marketing free-level flags and the
     * registration state.
     */
    private val mPlayerData: PlayerData by inject()

    private val mBankTransactionViewModel: BankTransactionViewModel by viewModel()
    private val mMarketingViewModel: MarketingViewModel by sharedViewModel()

    private lateinit var mBillingManager: BillingManager

    private lateinit var mBinding: FragmentBankBinding

    /**
     * Product ids loaded in onCreate; positions 0 to 4 map to product_1 to product_5, so the array
     * must hold at least five entries or the lookups below throw.
     */
    private lateinit var inAppProducts: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inAppProducts = resources.getStringArray(R.array.in_app_products)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mBinding = FragmentBankBinding.inflate(LayoutInflater.from(activity), contentView, true)

        // Falls back to 2400 when the session has no marketing data or no freeLevelAmount.
        mBinding.freeAmount = mPlayerData.session.marketing?.freeLevelAmount ?: 2400
        mBinding.marketing = mMarketingViewModel

        addView(mBinding.root)

        // CREATION DU BILLING MANAGER
        mBillingManager = BillingManager(context!!)

        // Must run after mBillingManager is assigned, because the observers read its LiveData.
        setupObservers()

        mMarketingViewModel.getDoubledLevels()

        (activity as? ApplicationActivity)?.loadingObserver(mBillingManager)

        // Registers this fragment for onPurchasesUpdated and onConsumeResponse.
        mBillingManager.setListener(this)

        setupNavigationButtons(PopupFragment.NavigationButtonsConfiguration.CLOSE_ONE)
    }

    override fun onDestroyView() {
        // Billing resources are released with the view that created them.
        mBillingManager.onDestroy()

        super.onDestroyView()
    }

    override fun onPurchasesUpdated(purchase: Purchase, skuDetail: SkuDetails?) {
        // A purchase without matching SkuDetails is dropped, so no transaction is reported for it.
        if(skuDetail == null) return

        // The price is given in micros and divided by one million, so 4990000 becomes "4.99".
        mBankTransactionViewModel.notifyTransaction(
                TransactionDetails(
                        mPlayerData.session.user.id,
                        purchase.sku,
                        getString(R.string.country),
                        (skuDetail.priceAmountMicros / 1E6f).toString(),
                        skuDetail.priceCurrencyCode,
                        purchase.orderId,
                        purchase.originalJson,
                        purchase.signature
                ))
    }

    /**
     * Runs after consumeAsync finishes, which the transactionSuccess observer starts; false marks
     * a paid purchase rather than a free reward.
     */
    override fun onConsumeResponse(){
        appActivity.showFragment(BankTransactionSuccessFragment.newInstance(false))
    }

    override fun onClick(v: View?) {
        // Clicks are ignored while a purchase is in progress, so a second billing flow cannot
        // start.
        if(mBillingManager.isPurchasing) {
            return
        }
        if(v is BankProductLayout) {
            // Only product_5 is ever flagged free; its outcome arrives through the
            // freeLevelSuccess observer.
            if(v.isFreeLevel) {
                mMarketingViewModel.freeLevel()
            } else {
                mBillingManager.purchase(activity!!, v.skuDetails!!)
            }
        }
    }

    /**
     * Does nothing while skuDetails holds no value yet.
     */
    fun configureViews() {
        mBillingManager.skuDetails.value?.forEach {
            configureView(it)
        }
    }

    /**
     * A SKU id that matches none of the five entries fills no layout, but the free-level check
     * below still runs for it.
     */
    private fun configureView(sku: SkuDetails) {
        when(sku.sku) {
            inAppProducts[0] -> {
                requireView().findViewById<BankProductLayout>(R.id.product_1).setData(sku, this)
            }
            inAppProducts[1] -> {
                requireView().findViewById<BankProductLayout>(R.id.product_2).setData(sku, this)
            }
            inAppProducts[2] -> {
                requireView().findViewById<BankProductLayout>(R.id.product_3).setData(sku, this)
            }
            inAppProducts[3] -> {
                requireView().findViewById<BankProductLayout>(R.id.product_4).setData(sku, this)
            }
            inAppProducts[4] -> {
                requireView().findViewById<BankProductLayout>(R.id.product_5).setData(sku, this)
            }
        }

        // CHECK FREE LEVEL
        if(mPlayerData.session.marketing?.freeLevel == true) {
            // Runs for every SKU, so product_5 is marked free whenever the session flag is set,
            // whichever SKU was passed.
            requireView().findViewById<BankProductLayout>(R.id.product_5).isFreeLevel = true
        }
    }

    private fun setupObservers() {
        mMarketingViewModel.doubledLevels.observe(viewLifecycleOwner, Observer { doubleLevels ->
            doubleLevels.forEach { level ->
                when("refill_ml_pa_beliath_${level / 2}") {
                    inAppProducts[0] -> {
                        requireView().findViewById<BankProductLayout>(R.id.product_1).activatePromotion()
                    }
                    inAppProducts[1] -> {
                        requireView().findViewById<BankProductLayout>(R.id.product_2).activatePromotion()
                    }
                    inAppProducts[2] -> {
                        requireView().findViewById<BankProductLayout>(R.id.product_3).activatePromotion()
                    }
                    inAppProducts[3] -> {
                        requireView().findViewById<BankProductLayout>(R.id.product_4).activatePromotion()
                    }
                    inAppProducts[4] -> {
                        requireView().findViewById<BankProductLayout>(R.id.product_5).activatePromotion()
                    }
                }
            }
        })

        mMarketingViewModel.freeLevelSuccess.observe(viewLifecycleOwner, Observer {
            if(it == true) {
                // Both the session flag and the layout are cleared, so the free offer is not shown
                // again here.
                mPlayerData.session.marketing?.freeLevel = false
                requireView().findViewById<BankProductLayout>(R.id.product_5).isFreeLevel = false

                AnalyticsManager.trackBankReward(context!!)

                // Unregistered players are sent to finish registration instead of seeing the
                // success popup.
                if(mPlayerData.isRegistered()) {
                    appActivity.showFragment(BankTransactionSuccessFragment.newInstance(true))
                } else {
                    appActivity.showFragment(FinalizeRegistrationAlertFragment.newInstance(false, fromBank = true))
                }
            }
        })

        mBankTransactionViewModel.transactionSuccess.observe(viewLifecycleOwner, Observer { event ->
            event.contentIfNotHandled?.let {
                // first holds the success flag and second the transaction details; the token is
                // consumed only when both are present.
                if(it.first && it.second != null) {
                    mBillingManager.consumeAsync(it.second?.token!!)

                    // Doubled levels are fetched again so the promotion badges reflect the new
                    // purchase.
                    mMarketingViewModel.getDoubledLevels()

                    appActivity.mRatingManager.tryToShowRating()

                    AnalyticsManager.trackInAppPurchase(context!!, it.second?.currency!!, it.second?.amount!!)
                }
            }
        })

        mBillingManager.isConnectionEstablished.observe(viewLifecycleOwner, Observer {
            // On the first connection the SKUs are queried, and an observer configures the views
            // each time skuDetails emits. Once the products have been retrieved, the stored
            // details are reused directly.
            if(!mBillingManager.productRetrieved) {
                mBillingManager.querySkuDetailsAsync()
                mBillingManager.skuDetails.observe(viewLifecycleOwner, Observer {
                    configureViews()
                })
            } else {
                configureViews()
            }
        })
    }

}
