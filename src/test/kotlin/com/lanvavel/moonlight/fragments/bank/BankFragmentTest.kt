/*
 * Tests the bank screen end to end: each test signs a player in through LauncherActivity, follows
 * into HomeActivity, taps the bank button and drives the BankFragment's product buttons against
 * the stubbed billing client and the test server. A @Before hook swaps the AppsFlyer singleton for
 * a subclass that records every tracked event into tracked. The @After hook destroys the home
 * screen and restores the real instance. Assertions read prices and credits from the product
 * layouts, the server's request log and the player's action points, and look for the success,
 * rating and registration popups in the home fragment manager.
 */
package com.lanvavel.moonlight.fragments.bank

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLibCore
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.HomeActivity
import com.lanvavel.moonlight.activities.LauncherActivity
import com.lanvavel.moonlight.gameserver.Player
import com.lanvavel.moonlight.managers.BillingManager
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.views.layouts.BankProductLayout
import java.time.LocalDate
import com.lanvavel.moonlight.fragments.alert.FinalizeRegistrationAlertFragment
import com.lanvavel.moonlight.fragments.alert.RatingAlertFragment
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BankFragmentTest : AppTest() {
    private lateinit var player: Player
    private lateinit var home: HomeActivity
    private lateinit var screen: ActivityController<HomeActivity>
    private val realAppsFlyer = AppsFlyerLibCore.instance
    /**
     * Event names and values in call order; tests read either the last entry or the whole list.
     */
    private val tracked = mutableListOf<Pair<String, Map<String, Any>?>>()

    /** The served AppsFlyer SDK, its events recorded on their way in (it sends none without a dev key). */
    @Before
    fun recordTracking() {
        // Records each event, then forwards it to super, so the SDK's own handling still runs.
        AppsFlyerLibCore.instance = object : AppsFlyerLibCore() {
            override fun trackEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
                tracked += eventName to eventValues
                super.trackEvent(context, eventName, eventValues)
            }
        }
    }

    /** Signed in through the launcher, then the home's bank button. */
    private fun openBank(freeLevel: Boolean = false, password: String? = "password1"): BankFragment {
        // Starts from 10 action points with a daily maximum of 120, and the credit checks below
        // count from these 10; a null password gives a player without one.
        player = server.addPlayer("Mina", "mina@example.com", password).also {
            it.lastConnection = LocalDate.now(); it.actionPoints = 10; it.maxDailyActionPoints = 120; it.freeLevel = freeLevel
        }
        // Set before the launcher starts, while the player's own keys travel in the intent extras.
        ApiService.publicKey = "anonymous"; ApiService.privateKey = "anonymous"
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, Intent().putExtra("public_key", player.publicKey)
            .putExtra("private_key", player.privateKey)).setup()
        // The activity the launcher started is launched by the test, then the launcher is torn
        // down so that only home stays alive.
        screen = launch(nextStartedActivity())
        home = screen.get()
        launcher.pause().stop().destroy()
        home.findViewById<View>(R.id.home_bank).performClick()
        var bank: BankFragment? = null
        // Keeps the BankFragment through also while polling, so it can be returned once its view
        // exists, with no second lookup.
        waitUntil { home.supportFragmentManager.fragments.filterIsInstance<BankFragment>().firstOrNull()?.also { bank = it }?.view != null }
        return bank!!
    }

    /** Closes the home screen, so its error observers (ErrorManager is static) do not outlive the test. */
    @After
    fun closeHome() {
        screen.pause().stop().destroy()
        AppsFlyerLibCore.instance = realAppsFlyer
    }

    private inline fun <reified T> shown() = home.supportFragmentManager.fragments.any { it is T }

    /**
     * The five product layouts in order; the price test expects 0.01 € up to 0.05 € in this order.
     */
    private val products = listOf(R.id.product_1, R.id.product_2, R.id.product_3, R.id.product_4, R.id.product_5)

    private fun BankFragment.product(id: Int) = requireView().findViewById<BankProductLayout>(id)

    private fun BankProductLayout.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun productsShowTheirPricesAndTitlesAndPromotions() {
        val bank = openBank()
        waitUntil { bank.product(R.id.product_5).text(R.id.product_price).isNotEmpty() }
        assertEquals("0.01 €", bank.product(R.id.product_1).text(R.id.product_price))
        assertEquals("5 action points ", bank.product(R.id.product_5).text(R.id.product_credit))
        waitUntil { bank.product(R.id.product_2).findViewById<View>(R.id.product_promotion).visibility == View.VISIBLE }
        assertEquals(View.GONE, bank.product(R.id.product_1).findViewById<View>(R.id.product_promotion).visibility)

        // mBillingManager is private, so it is read by reflection in order to push extra SKU
        // details into its LiveData.
        val billing = BankFragment::class.java.getDeclaredField("mBillingManager").apply { isAccessible = true }.get(bank) as BillingManager
        // Adds a SKU with another id, priced at 9_000_000 micros, which is 9.00 €; the five prices
        // stay unchanged, so each layout keeps its own SKU and the extra one appears nowhere.
        billing.skuDetails.value = billing.skuDetails.value!! + SkuDetails("refill_other_9", "inapp", "900 action points (Moonlight)", "9.00 €", 9_000_000, "EUR")
        assertEquals(listOf("0.01 €", "0.02 €", "0.03 €", "0.04 €", "0.05 €"), products.map { bank.product(it).text(R.id.product_price) })
    }

    @Test
    fun anApprovedPurchaseIsCreditedByTheBankServerAndShowsTheSuccess() {
        val bank = openBank()
        waitUntil { bank.product(R.id.product_1).text(R.id.product_price).isNotEmpty() }
        // With no approval armed, this tap ends without the success popup.
        bank.product(R.id.product_1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.supportFragmentManager.fragments.none { it is BankTransactionSuccessFragment })

        BillingClient.approveNextPurchase()
        bank.product(R.id.product_1).performClick()
        waitUntil { shown<BankTransactionSuccessFragment>() }
        assertTrue(server.requests.contains("POST /bma/v1/transactions"))
        // 10 starting points plus the product's credit gives 70, so the server credited 60.
        assertEquals(70, player.actionPoints)
        // Revenue is sent as the string "0.01" with currency EUR, matching the product's price.
        assertEquals(AFInAppEventType.PURCHASE to mapOf(AFInAppEventParameterName.CURRENCY to "EUR", AFInAppEventParameterName.REVENUE to "0.01"), tracked.last())
        waitUntil { shown<RatingAlertFragment>() }
    }

    @Test
    fun aSecondTapWhileAPurchaseRunsIsIgnored() {
        val bank = openBank()
        waitUntil { bank.product(R.id.product_2).text(R.id.product_price).isNotEmpty() }
        // This first tap has no approval, and while its purchase runs, the tap on product 2 must
        // be ignored.
        bank.product(R.id.product_1).performClick()
        BillingClient.approveNextPurchase()
        bank.product(R.id.product_2).performClick()
        // Gives the ignored tap 30 looper idles, about 300 ms, during which it must post nothing
        // and show nothing.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertFalse(server.requests.contains("POST /bma/v1/transactions") || shown<BankTransactionSuccessFragment>())

        // The ignored tap did not use the approval armed earlier, so this tap is approved, and
        // only one transaction is posted in total.
        bank.product(R.id.product_2).performClick()
        waitUntil { shown<BankTransactionSuccessFragment>() }
        assertEquals(1, server.requests.count { it == "POST /bma/v1/transactions" })
    }

    @Test
    fun theFreeLevelIsTakenOnceAndShowsTheSuccess() {
        val bank = openBank(freeLevel = true)
        val free = bank.product(R.id.product_5)
        // With freeLevel set, product 5 shows "Free" and a 240 AP credit instead of its usual
        // price and credit.
        waitUntil { free.text(R.id.product_price) == "Free" }
        assertEquals("240 AP", free.text(R.id.product_credit))
        free.performClick()
        waitUntil { shown<BankTransactionSuccessFragment>() }
        // 10 starting points plus 240 free gives 250.
        assertEquals(250, player.actionPoints)
        // Only bank_free_level is tracked; no purchase event is sent for the free level.
        assertEquals(listOf("bank_free_level"), tracked.map { it.first })
        // Once the free level is taken, product 5 goes back to its 0.05 € price, so the free level
        // cannot be taken a second time.
        assertEquals("0.05 €", free.text(R.id.product_price))
    }

    @Test
    fun anUnregisteredPlayerIsAskedToRegisterAfterTheFreeLevel() {
        val bank = openBank(freeLevel = true, password = null)
        waitUntil { bank.product(R.id.product_5).text(R.id.product_price) == "Free" }
        bank.product(R.id.product_5).performClick()
        // A player without a password gets the finalize-registration alert instead of the success
        // popup.
        waitUntil { shown<FinalizeRegistrationAlertFragment>() }
        assertFalse(shown<BankTransactionSuccessFragment>())
    }
}
