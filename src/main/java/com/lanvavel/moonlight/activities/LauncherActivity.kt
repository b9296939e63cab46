/*
 * Runs the launch screen: it sets up the API clients and the ad SDK, fetches remote config, then
 * picks where to go next and passes loaded data along. The target starts as LoginActivity and
 * becomes HomeActivity when API keys are found, either stored or carried by the launch intent. The
 * user and NPC view models each report through assertViewModelFinished, and their observers add
 * the session and intro NPCs to the target intent as extras. The intent is created in the
 * remote-config callback before any observer is set up, so the extras always have a target to land
 * in.
 */
package com.lanvavel.moonlight.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import androidx.lifecycle.Observer

import com.applovin.sdk.AppLovinSdk
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.managers.LocaleManager
import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.models.viewmodels.ApplicationViewModel
import com.lanvavel.moonlight.models.viewmodels.NpcViewModel
import com.lanvavel.moonlight.models.viewmodels.UserViewModel
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.api.BankApiService
import com.lanvavel.moonlight.services.firebase.RemoteConfigService
import com.lanvavel.moonlight.views.ActionPointView
import com.google.android.gms.tasks.OnCompleteListener

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class LauncherActivity : BaseActivity() {
    private val mLocaleManager: LocaleManager by inject()

    private var mTargetIntent: Intent? = null
    private var mSession: Session? = null

    private val mUserViewModel: UserViewModel by viewModel()
    private val mNpcViewModel: NpcViewModel by viewModel()
    /**
     * Classes of the view models that have reported so far; launching waits until this covers
     * validViewModelState.
     */
    private var viewModelState: MutableSet<Class<out ApplicationViewModel>> = mutableSetOf()
    private val validViewModelState: Set<Class<out ApplicationViewModel>> = setOf(UserViewModel::class.java, NpcViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_Launcher)
        super.onCreate(savedInstanceState)

        val firstLaunch = mAppManager.getPref("first_launch", false) as Boolean
        if (!firstLaunch) {
            mAppManager.setPref("first_launch", true)
        }

        ApiService.reloadService(this)

        BankApiService.reload(this@LauncherActivity)

        AppLovinSdk.initializeSdk(this)

        // The target intent and all observers are set up only after this fetch completes.
        RemoteConfigService.setMinimumServiceFetchInterval().getRemoteValues(OnCompleteListener {
            mTargetIntent = Intent(this, LoginActivity::class.java)

            waitForActivities()
        })
    }

    private fun waitForActivities() {
        ActionPointView.setupObserver(mUserViewModel)

        val (apiPublicKey, apiPrivateKey) = mAppManager.getApiKeys(intent)

        // Stored keys win over intent keys; both keys must differ from "anonymous", so a stored
        // public key with an "anonymous" private key falls through to the intent's keys.
        if (ApiService.publicKey != "anonymous" && ApiService.privateKey != "anonymous") {
            mTargetIntent?.setClass(this@LauncherActivity, HomeActivity::class.java)
            loadUserData()
        } else if (apiPublicKey != "anonymous" && apiPrivateKey != "anonymous") {
            ApiService.publicKey = apiPublicKey
            ApiService.privateKey = apiPrivateKey

            mTargetIntent?.setClass(this@LauncherActivity, HomeActivity::class.java)
            loadUserData()
        } else {
            // With no keys, no user is loaded: the user side counts as done now, so the launch
            // waits only on the NPC side and opens LoginActivity.
            assertViewModelFinished(UserViewModel::class.java)
        }

        // An NPC error also counts as done, so a failed load does not hold the launcher forever.
        mNpcViewModel.error.observe(this, Observer {
            assertViewModelFinished(NpcViewModel::class.java)
        })

        checkIntroNpc()
    }

    private fun loadUserData() {
        // Null emissions are skipped; the user side reports only after a second config fetch,
        // using the default interval, completes.
        mUserViewModel.user.observe(this, Observer { session ->
            if (session != null) {
                mSession = session

                mTargetIntent?.putExtra("session", session)

                RemoteConfigService.setDefaultServiceFetchInterval().getRemoteValues(OnCompleteListener { assertViewModelFinished(UserViewModel::class.java) })
            }
        })
    }

    private fun checkIntroNpc() {
        mNpcViewModel.introNpcs.observe(this, Observer { npcs ->
            if (npcs != null) {
                // A null list adds no extra, but it still counts as the NPC side finishing.
                mTargetIntent?.putParcelableArrayListExtra("introNpcs", ArrayList(npcs))
            }

            assertViewModelFinished(NpcViewModel::class.java)
        })
    }

    internal fun assertViewModelFinished(viewModelType: Class<out ApplicationViewModel>) {
        // A repeat report (an NPC error and its empty list, the user emitting again) returns here,
        // so the target starts only once.
        if (!this.viewModelState.add(viewModelType)) return

        // Launch only once both UserViewModel and NpcViewModel have reported, in either order.
        if (viewModelState.distinct().containsAll(validViewModelState)) {
            startActivity(mTargetIntent)
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context with the chosen locale before it is attached; a null newBase throws
        // here.
        super.attachBaseContext(mLocaleManager.setLocale(newBase!!))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Reapplies the locale, since a configuration change can reset it.
        mLocaleManager.setLocale(this)
    }

    /************* Not Implemented *************/
    override fun closeButtonAction(tag: String?) {}
}
