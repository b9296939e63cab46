package com.lanvavel.moonlight.fragments.bank

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.HomeActivity
import com.lanvavel.moonlight.activities.LauncherActivity
import com.lanvavel.moonlight.gameserver.Player
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.views.layouts.BankProductLayout
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BankFragmentTest : AppTest() {
    private lateinit var player: Player
    private lateinit var home: HomeActivity

    /** Signed in through the launcher, then the home's bank button. */
    private fun openBank(): BankFragment {
        player = server.addPlayer("Mina", "mina@example.com", "password1").apply {
            lastConnection = LocalDate.now(); actionPoints = 10; maxDailyActionPoints = 120; freeLevel = false
        }
        ApiService.publicKey = "anonymous"; ApiService.privateKey = "anonymous"
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, Intent().putExtra("public_key", player.publicKey)
            .putExtra("private_key", player.privateKey)).setup()
        home = launch<HomeActivity>(nextStartedActivity()).get()
        launcher.pause().stop().destroy()
        home.findViewById<View>(R.id.home_bank).performClick()
        var bank: BankFragment? = null
        waitUntil { home.supportFragmentManager.fragments.filterIsInstance<BankFragment>().firstOrNull()?.also { bank = it }?.view != null }
        return bank!!
    }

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
    }

    @Test
    fun anApprovedPurchaseIsCreditedByTheBankServerAndShowsTheSuccess() {
        val bank = openBank()
        waitUntil { bank.product(R.id.product_1).text(R.id.product_price).isNotEmpty() }
        bank.product(R.id.product_1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.supportFragmentManager.fragments.none { it is BankTransactionSuccessFragment })

        BillingClient.approveNextPurchase()
        bank.product(R.id.product_1).performClick()
        waitUntil { home.supportFragmentManager.fragments.any { it is BankTransactionSuccessFragment } }
        assertTrue(server.requests.contains("POST /bma/v1/transactions"))
        assertEquals(70, player.actionPoints)
    }
}
