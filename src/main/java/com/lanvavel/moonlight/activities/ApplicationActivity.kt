/*
 * Hosts every screen's content inside a shared master layout and supplies the behaviour all
 * screens share: a debounced loading overlay, popup fragments, menu entries, locale switching and
 * handlers for account notifications. View models report loading through loadingObserver, and each
 * report adds or removes its class in elementsThatAreLoading; updateLoadingStatus then schedules
 * showing or hiding the loader. Screen dimensions are recomputed on each layout change and written
 * into Config for other code to read. Subclasses must let onCreate inflate the master layout
 * before they call setContentView, which inflates their layout into master_content.
 */
package com.lanvavel.moonlight.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Debug
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.delegates.IDisconnectedMenuHandler
import com.lanvavel.moonlight.delegates.OnClickMenuHandler
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.fragments.alert.ActionPointEarnedAlertFragment
import com.lanvavel.moonlight.fragments.alert.RatingAlertFragment
import com.lanvavel.moonlight.fragments.option.CreditFragment
import com.lanvavel.moonlight.fragments.option.LanguageSelectFragment
import com.lanvavel.moonlight.fragments.option.OptionFragment
import com.lanvavel.moonlight.fragments.option.SettingFragment
import com.lanvavel.moonlight.fragments.option.SupportFragment
import com.lanvavel.moonlight.managers.ErrorManager
import com.lanvavel.moonlight.managers.LocaleManager
import com.lanvavel.moonlight.managers.NotificationManager
import com.lanvavel.moonlight.managers.RatingManager
import com.lanvavel.moonlight.models.entities.Error
import com.lanvavel.moonlight.models.entities.ErrorSpecificCode
import com.lanvavel.moonlight.models.entities.Notification
import com.lanvavel.moonlight.models.entities.NotificationType
import com.lanvavel.moonlight.models.viewmodels.ApplicationViewModel
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.utils.alertSelf
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import com.ironsource.mediationsdk.IronSource
import kotlinx.android.synthetic.main.activity_master.*
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

abstract class ApplicationActivity : BaseActivity(), OnClickMenuHandler, RatingManager.OnNeedRatingListener, IDisconnectedMenuHandler {
    private val mScreenSize = Point()
    /**
     * Reference size that updateScreenSizes scales so that its width matches the adjusted screen
     * width.
     */
    private val mWebScreenSize = Point(978, 660)
    private val mAvatarSize = Point(1063, 904)
    private var optionFragment: OptionFragment? = null
    private var creditFragment: CreditFragment? = null
    private var languageFragment: LanguageSelectFragment? = null
    private var settingFragment: SettingFragment? = null
    private val mLocaleManager: LocaleManager by inject()
    val mRatingManager: RatingManager by inject()
    private val supportFragment = SupportFragment()

    /** For monitoring loading  */
    val elementsThatAreLoading: MutableSet<KClass<*>> = mutableSetOf()
    private var isLoading: Boolean = false
    private var loadingCoroutineJob: Job? = null

    private fun startedLoading(element: KClass<*>) {
        elementsThatAreLoading.add(element)
        updateLoadingStatus()
    }

    fun finishedLoading(element: KClass<*>) {
        elementsThatAreLoading.remove(element)
        updateLoadingStatus()
    }

    /**
     * Debounces the loader: each call cancels the pending job, so it shows only if loading lasts
     * 500 ms and hides only after 100 ms idle. A short load that finishes within 500 ms never
     * shows it.
     */
    private fun updateLoadingStatus() {
        if (Debug.isDebuggerConnected()) {
            Log.d("elementsThatAreLoading", elementsThatAreLoading.joinToString(" , ", "[", "]") { s -> s.toString() })
        }
        loadingCoroutineJob?.cancel()
        if (elementsThatAreLoading.isNotEmpty()) {
            isLoading = true
            loadingCoroutineJob = GlobalScope.launch(Dispatchers.Main) {
                delay(500)
                // Re-checked after the delay because a later call may have cleared the flag.
                if (isLoading) {
                    showLoader()
                }
            }
        } else {
            isLoading = false
            loadingCoroutineJob = GlobalScope.launch(Dispatchers.Main) {
                delay(100)
                if (!isLoading) {
                    hideLoader()
                }
            }
        }
    }

    /** Screen size  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls the base implementation, because the override below would inflate into
        // master_content, which does not exist yet.
        super.setContentView(R.layout.activity_master)

        mRatingManager.setOnNeedRatingListener(this)

        // Sizes are recomputed only when the bounds really change, not on every layout pass.
        master_content.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
                updateScreenSizes()
            }
        }

        setupBaseNotificationsCatcher()
    }

    private fun updateScreenSizes() {
        val size = Rect()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRectSize(size)
        // Sets x to the width and y to the height through Point.set.
        mScreenSize[size.width()] = size.height()
        // Taken from the raw display before the size is adjusted to the target ratio.
        Config.RATIO = mScreenSize.x.toFloat() / mScreenSize.y
        val ratio = mScreenSize.x / mScreenSize.y.toFloat()

        // Adjusts the size to a 1.4814814 aspect ratio. For example, 2400x1080 has a ratio of
        // about 2.22, so y becomes 2400 * 0.675 = 1620. A narrower screen instead has its x
        // widened to y * 1.4814814.
        if (ratio > 1.4814814f) {
            mScreenSize.y = (mScreenSize.x * 0.675f).toInt() // 1080f / 1600f
        } else if (ratio < 1.4814814f) {
            mScreenSize.x = (mScreenSize.y * 1.4814814f).toInt()
        }

        val ratioSize = mScreenSize.x / mWebScreenSize.x.toFloat()
        // Starting from 978x660 with x = 2400, y becomes 660 * 2400 / 978 = 1619 after integer
        // division. The height is computed before x is overwritten, because it needs the old
        // width.
        mWebScreenSize.y = mWebScreenSize.y * mScreenSize.x / mWebScreenSize.x
        mWebScreenSize.x = mScreenSize.x

        // Scaled by the same factor as the web size. With x = 2400, ratioSize is about 2.454, so
        // 1063x904 becomes 2608x2218 after truncation.
        mAvatarSize.y = (mAvatarSize.y * ratioSize).toInt()
        mAvatarSize.x = (mAvatarSize.x * ratioSize).toInt()

        Config.NPC_SIZE_RATIO.x = mAvatarSize.x
        Config.NPC_SIZE_RATIO.y = mAvatarSize.y

        Config.SCREEN_SIZE.x = mScreenSize.x
        Config.SCREEN_SIZE.y = mScreenSize.y
        Config.SCREEN_SIZE_RATIO.y = mWebScreenSize.y
        Config.SCREEN_SIZE_RATIO.x = mWebScreenSize.x
    }


    override fun onBackPressed() {
        // First, check if there are any popups on the screen
        if (closePopupOnBack()) {
            return
        }
        // Only the home and login screens use the default back behaviour; every other screen goes
        // back to home.
        when (this) {
            is HomeActivity, is LoginActivity -> {
                super.onBackPressed()
            }
            else -> {
                goTo(HomeActivity::class.java)
            }
        }
    }

    protected fun setViewNoConnected() {
        master_group_connected.visibility = View.GONE
    }

    /** Content   */
    override fun setContentView(resourceId: Int) {
        // Adds the subclass layout into master_content instead of replacing the master layout, so
        // the shared loader and home button stay in place.
        LayoutInflater.from(this).inflate(resourceId, master_content, true)
        loadAction()
    }

    private fun loadAction() {
        master_home_button.setOnSingleClickListener { goTo(HomeActivity::class.java) }
    }

    // Loading
    fun loadingObserver(viewModel: ApplicationViewModel) {
        // Observes with this activity as the lifecycle owner, so the observer stops with the
        // activity.
        viewModel.loading.observe(this, Observer {
            if (it) {
                startedLoading(viewModel::class)
            } else {
                finishedLoading(viewModel::class)
            }
        })
    }

    /**
     * Helper for errors
     */
    fun handleSpecificErrorCode(
        errorSpecificCode: ErrorSpecificCode,
        actionCallback: (Error) -> Any,
        overrideDefault: Boolean = false
    ) {
        // Runs the callback and then hides the loader directly, without touching
        // elementsThatAreLoading.
        ErrorManager.subscribeToErrorType(this, errorSpecificCode, Observer {
            actionCallback(it)
            hideLoader() // For all error we hide the loader as well
        }, overrideDefault)
    }

    fun subscribeToSpecificNotificationType(notificationType: NotificationType, actionCallback: (Notification) -> Any) {
        NotificationManager.subscribeToNotificationType(this, notificationType, Observer {
            actionCallback(it)
        })
    }

    /**
     * Popup management
     */
    fun replacePopup(popup: PopupFragment, tag: String = popup.javaClass.name) {
        // The tag defaults to the fragment class name, the same key that showFragment searches
        // for.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, popup, tag).commitAllowingStateLoss()
    }

    fun reloadPopup(popup: PopupFragment) {
        // Detaching and attaching the same fragment rebuilds its view without creating a new
        // instance.
        supportFragmentManager.beginTransaction().detach(popup).attach(popup).commitAllowingStateLoss()
    }

    /**
     * Loader manager
     */
    private fun hideLoader() {
        master_loader.visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun showLoader() {
        master_loader.visibility = View.VISIBLE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Helpers that works on every activity
     */
    override fun closeButtonAction(tag: String?) {
        // A null tag closes every popup. Otherwise only popups whose tag matches are closed.
        supportFragmentManager.fragments
            .filter { it is PopupFragment && (tag == null || it.tag == tag) }
            .forEach {
                supportFragmentManager.beginTransaction().apply {
                    // Preloaded popups are only hidden, so they keep their instance for reuse.
                    // Others are removed.
                    if ((it as? PopupFragment)?.isPreloadedPopup == true) {
                        hide(it)
                    } else {
                        remove(it)
                    }
                }.commitAllowingStateLoss()
            }
    }

    /**
     * Monitor when the activity is active or not
     */
    override fun onResume() {
        super.onResume()
        // Forwards the lifecycle to the IronSource SDK, which requires these calls on resume and
        // pause.
        IronSource.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(this)
    }

    /**
     * Locale management
     */
    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context with the chosen locale before the activity loads resources. A null
        // context throws here.
        super.attachBaseContext(mLocaleManager.setLocale(newBase!!))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplied because a configuration change can reset the locale.
        mLocaleManager.setLocale(this)
    }

    fun setNewLocale(language: String): Boolean {
        val context = this
        mLocaleManager.setNewLocale(context, language)

        // Restarts the app from LauncherActivity and clears the task, so every screen is rebuilt
        // in the new language. Always returns true.
        val i = Intent(context, LauncherActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
        return true
    }

    override fun onRatingNeeded() {
        alert(RatingAlertFragment())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results to the Facebook callback manager so that login results reach it.
        mFacebookViewModel.callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    fun showFragment(fragment: PopupFragment?) {
        if (fragment == null) return

        // Reuses a popup already in the fragment manager under this class-name tag, even if it is
        // a different instance from the one passed in.
        val existing = supportFragmentManager.fragments.find { it.tag == fragment.javaClass.name && it is PopupFragment }
        if (existing != null) {
            supportFragmentManager.beginTransaction().apply {
                show(existing)
            }.commit()
        } else {
            // Adds the fragment only if it is not already present, then shows it.
            if (!supportFragmentManager.fragments.contains(fragment)) {
                addPopup(fragment)
            }
            supportFragmentManager.beginTransaction().apply {
                show(fragment)
            }.commit()
        }
    }

    override fun openMenu(view: View) {
        // Menu popups are created lazily and kept, so reopening one shows the same instance.
        if (optionFragment == null) {
            optionFragment = OptionFragment()
        }
        showFragment(optionFragment)
    }

    override fun openCGU(view: View) {
        val url = ApiService.cguUrl
        // Opens the URL in an external app chosen by the system.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(i)
    }

    override fun openCredits(view: View) {
        if (creditFragment == null) {
            creditFragment = CreditFragment()
        }
        showFragment(creditFragment)
    }

    override fun openLanguage(view: View) {
        if (languageFragment == null) {
            languageFragment = LanguageSelectFragment()
        }
        showFragment(languageFragment)
    }

    override fun openSettings(view: View) {
        if (settingFragment == null) {
            settingFragment = SettingFragment()
        }
        showFragment(settingFragment)
    }

    override fun openSupport(view: View) {
        showFragment(supportFragment)
    }

    override fun openFAQ(view: View) {
        val url = ApiService.faqUrl
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(i)
    }

    /**
     * Handle generic events
     */
    private fun setupBaseNotificationsCatcher() {
        NotificationManager.subscribeToNotificationType(this, NotificationType.FIRST_CONNECTION, Observer {
            // Each update is skipped when the wallet is null, but the alert is still shown.
            mPlayerData.session.user.player.wallet?.actionPoints = it.actionPointsNewAmount
            mPlayerData.session.user.player.wallet?.maxDailyActionPoints = it.maxDailyActionPoints
            alertSelf(ActionPointEarnedAlertFragment(it.actionPointsNewAmount), this)
        })

        NotificationManager.subscribeToNotificationType(this, NotificationType.ACTION_POINT, Observer {
            mPlayerData.session.user.player.wallet?.actionPoints = it.newAmount
            // Only gains trigger an alert; a zero or negative change just updates the amount.
            if (it.change > 0) {
                alertSelf(ActionPointEarnedAlertFragment(it.change), this)
            }
        })
        NotificationManager.subscribeToNotificationType(this, NotificationType.BONUS_ACTION_POINT, Observer {
            mPlayerData.session.user.player.wallet?.bonusActionPoints = it.newAmount
        })
    }

}
