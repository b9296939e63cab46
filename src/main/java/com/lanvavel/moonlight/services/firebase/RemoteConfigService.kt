/*
 * Holds Firebase Remote Config values that drive a rewarded-video feature, loads AdMob rewarded
 * ads, and runs a cooldown countdown, exposing state to the UI through LiveData. Defaults are set
 * when the object is first used; callers choose a fetch interval and then call getRemoteValues.
 * updateCountdown decides from an AdRewardView whether rewards are enabled and how long remains.
 * It then hands that time to reinitializeCountdown, whose CountDownTimer posts timerValue and
 * timerTextFormatted until setValuesForAdAvailable marks an ad as available. adClicked loads a
 * fresh ad and shows it as soon as it loads, updating isLoading and the button text along the way.
 * The current ad and timer are held in shared fields, so only one of each is live at a time.
 */
package com.lanvavel.moonlight.services.firebase

import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.lanvavel.moonlight.AppApplication
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.AdRewardView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.Calendar
import java.util.concurrent.TimeUnit

object RemoteConfigService {

    private const val TAG = "RemoteConfigService"

    private const val PLAYER_GROUP = "player_group"


    private val mRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    private var rewardedAd: RewardedAd? = null
    private var mCountdownTimer: CountDownTimer? = null
    private val PUB_REWARD_ENABLED = "pub_reward_enabled"
    private val PAS_EARNED = "pub_reward_pas"
    private val AD_DAILY_LIMIT = "pub_reward_videos_jour"
    private val DIALOG_PRICE = "dialogue_pa_cout"
    /**
     * These defaults apply until fetched values are activated, so every getter below returns
     * something even before a fetch.
     */
    private val DEFAULT_MAP: HashMap<String, Any> = hashMapOf<String, Any>(
        PUB_REWARD_ENABLED to false,
        PAS_EARNED to 60,
        AD_DAILY_LIMIT to 1,
        DIALOG_PRICE to 30,
        PLAYER_GROUP to "30 - pub"
    )

    val isAdRewardEnabled = MutableLiveData<Boolean>()

    val isAdAvailable = MutableLiveData<Boolean>()

    val isLoading = MutableLiveData<Boolean>()

    val timerValue = MutableLiveData<Long>()

    /**
     * The starting text is the watch_video string, or null if the application instance is not
     * available yet.
     */
    val timerTextFormatted: MutableLiveData<String?> = MutableLiveData<String?>(
        AppApplication.getInstance()?.getString(R.string.watch_video)
    )

    /**
     * Runs once, on first access to the object.
     */
    init {
        // Fetch the instance id
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
            Log.d(TAG, "Instance id retrieved")
        }

        // Set default
        mRemoteConfig.setDefaultsAsync(DEFAULT_MAP)
    }

    /**
     * Configure the RemoteConfig with a minimum fetch interval of one second.
     */
    fun setMinimumServiceFetchInterval(): RemoteConfigService {
        // A one-second minimum lets nearly every fetch reach the backend instead of being served
        // from cache.
        val configSettings =
            FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(1).build()
        mRemoteConfig.setConfigSettingsAsync(configSettings)
        return this
    }

    fun setDefaultServiceFetchInterval(): RemoteConfigService {
        // An empty builder puts the library's default minimum fetch interval back in place.
        val configSettings = FirebaseRemoteConfigSettings.Builder().build()
        mRemoteConfig.setConfigSettingsAsync(configSettings)
        return this
    }

    /**
     * Asynchronously get the remote values and activate.
     * If activate is successful the debug message shown the configuration values.
     */
    fun getRemoteValues(onCompleteListener: OnCompleteListener<Boolean?>? = null): RemoteConfigService {

        // The caller's listener runs first and is called whether the fetch succeeded or failed;
        // values are logged only on success.
        mRemoteConfig.fetchAndActivate().addOnCompleteListener(
            object : OnCompleteListener<Boolean?> {

                override fun onComplete(task: Task<Boolean?>) {

                    onCompleteListener?.onComplete(task)

                    if (task.isSuccessful) {
                        logRemoteValues()
                    } else {
                        Log.d(TAG, "Config params fetch error")
                    }
                }
            }
        )
        return this
    }

    /**
     * Access via getLong at PAS_EARNED remote key
     *
     * @return Int
     */
    fun getFirebaseAdRewardAmount(): Int {
        // The remote value is read as a Long and truncated to Int.
        return FirebaseRemoteConfig.getInstance().getLong(PAS_EARNED).toInt()
    }

    /**
     * Access via getLong at DIALOG_PRICE remote key
     *
     * @return Int
     */
    fun getPlayerDialogPrice(): Int {
        return FirebaseRemoteConfig.getInstance().getLong(DIALOG_PRICE).toInt()
    }

    fun getPlayerGroup(): String {
        return FirebaseRemoteConfig.getInstance().getString(PLAYER_GROUP)
    }

    /**
     * Compute and return the remaining time until next rewarded ad is ready
     *
     * @param elapsedSecond Time in second since last rewarded ad
     * @return Long
     */
    fun getRemainingMillisForNextAd(elapsedSecond: Long): Long {
        // A day is split evenly across the daily limit, and a limit of 0 is treated as 1. With a
        // limit of 3 each slot is 28800 s; after 7200 s elapsed the result is (28800 - 7200) *
        // 1000 = 21,600,000 ms. The result goes negative once the slot has passed, which
        // reinitializeCountdown treats as available.
        return (TimeUnit.DAYS.toSeconds(1) / (if (getFirebaseAdRewardDailyVideoLimit() == 0) 1 else getFirebaseAdRewardDailyVideoLimit()) - elapsedSecond) * 1000
    }

    /**
     * return the remaining milliseconds to Midnight
     *
     * @return Long
     */
    fun getMillisToMidnight(): Long {
        // Moves to the next day and zeroes the time fields, giving local midnight; at 22:30 this
        // returns 5,400,000 ms.
        val midnight: Calendar = Calendar.getInstance()
        midnight.add(Calendar.DAY_OF_MONTH, 1)
        midnight.set(Calendar.HOUR_OF_DAY, 0)
        midnight.set(Calendar.MINUTE, 0)
        midnight.set(Calendar.SECOND, 0)
        midnight.set(Calendar.MILLISECOND, 0)
        return midnight.getTimeInMillis() - System.currentTimeMillis()
    }

    /**
     * Reinitialize the timer
     *
     * @param millisUntilNextAd Time in milliseconds until the next ad is available
     */
    fun reinitializeCountdown(millisUntilNextAd: Long) {
        // Only an explicit false stops here; a value that was never set still lets the countdown
        // run.
        if (isAdRewardEnabled.value == false) return
        // Any running timer is cancelled so that two countdowns never post at the same time.
        mCountdownTimer?.cancel()
        if (millisUntilNextAd <= 0) {
            setValuesForAdAvailable()
            return
        }
        // The timer ticks once per second until the given time runs out.
        mCountdownTimer = object : CountDownTimer(millisUntilNextAd, 1000) {

            override fun onFinish() {
                setValuesForAdAvailable()
            }

            override fun onTick(millisUntilFinished: Long) {
                timerValue.postValue(millisUntilFinished)
                // Hours wrap at 24: 90,061,000 ms is 25 h 1 min 1 s and is shown as "01:01:01".
                val hms = String.format(
                    "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24,
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
                )
                timerTextFormatted.postValue(hms)
            }
        }.start()
    }

    fun updateCountdown(adRewardView: AdRewardView?): RemoteConfigService {
        // The reward is enabled only when a view is given and the remote flag is true.
        isAdRewardEnabled.value = adRewardView != null && isFirebaseAdRewardEnabled()
        val millisUntilNextAd =
            adRewardView?.elapsedSeconds?.let { getRemainingMillisForNextAd(it) } ?: 0L
        reinitializeCountdown(millisUntilNextAd)
        return this
    }

    fun showAd(activity: Activity, rewardedAdCallback: RewardedAdCallback): RemoteConfigService {
        // Does nothing if no ad has been loaded.
        rewardedAd?.show(activity, rewardedAdCallback)
        return this
    }

    fun adClicked(
        activity: Activity,
        rewardedAdLoadCallback: RewardedAdLoadCallback? = null,
        rewardedAdCallback: RewardedAdCallback? = null
    ): RemoteConfigService {
        // The loading state and text are posted before the load starts, so the UI reflects the
        // click immediately.
        isLoading.postValue(true)
        timerTextFormatted.postValue(activity.getString(R.string.loading))
        // Each click creates and loads a new RewardedAd, replacing the previous one, and shows it
        // as soon as it loads.
        loadAd(activity, object : RewardedAdLoadCallback() {

            override fun onRewardedAdLoaded() {
                rewardedAdLoadCallback?.onRewardedAdLoaded()
                showAd(activity, object : RewardedAdCallback() {

                    override fun onRewardedAdOpened() {
                        super.onRewardedAdOpened()

                        // The loading state is cleared five seconds after the ad opens.
                        Handler().postDelayed({
                            isLoading.postValue(false)
                            timerTextFormatted.postValue(activity.getString(R.string.watch_video))
                        }, 5000)
                        rewardedAdCallback?.onRewardedAdOpened()
                    }

                    override fun onRewardedAdClosed() {
                        super.onRewardedAdClosed()
                        rewardedAdCallback?.onRewardedAdClosed()
                    }

                    override fun onUserEarnedReward(reward: RewardItem) {
                        // Only the reward event clears isAdAvailable; closing the ad without
                        // earning leaves it unchanged.
                        isAdAvailable.postValue(false)
                        rewardedAdCallback?.onUserEarnedReward(reward)
                    }

                    override fun onRewardedAdFailedToShow(errorCode: Int) {
                        super.onRewardedAdFailedToShow(errorCode)
                        rewardedAdCallback?.onRewardedAdFailedToShow(errorCode)
                    }
                })
            }

            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                // The error text stays for five seconds before the normal text and loading state
                // come back.
                timerTextFormatted.postValue(activity.getString(R.string.error))
                Handler().postDelayed({
                    isLoading.postValue(false)
                    timerTextFormatted.postValue(AppApplication.getInstance()?.getString(R.string.watch_video))
                }, 5000)
                rewardedAdLoadCallback?.onRewardedAdFailedToLoad(errorCode)
            }
        })
        return this
    }

    private fun loadAd(ctx: Context, adLoadCallback: RewardedAdLoadCallback): RemoteConfigService {
        // The ad unit id comes from a string resource.
        rewardedAd = RewardedAd(ctx, ctx.resources.getString(R.string.admob_pub_reward_id))
        rewardedAd?.loadAd(AdRequest.Builder().build(), adLoadCallback)
        return this
    }

    private fun getFirebaseAdRewardDailyVideoLimit(): Int {
        return FirebaseRemoteConfig.getInstance().getLong(AD_DAILY_LIMIT).toInt()
    }

    private fun isFirebaseAdRewardEnabled(): Boolean {
        return FirebaseRemoteConfig.getInstance().getBoolean(PUB_REWARD_ENABLED)
    }

    internal fun setValuesForAdAvailable(): RemoteConfigService {
        // The available state is posted after a one-second delay.
        Handler().postDelayed({
            isAdAvailable.postValue(true)
            isLoading.postValue(false)
            timerTextFormatted.postValue(AppApplication.getInstance()?.getString(R.string.watch_video))
        }, 1000)
        return this
    }

    internal fun logRemoteValues() {
        Log.d(TAG, "Config params fetched with success")
        // The map includes default keys as well as fetched ones, and each value is logged in its
        // string form.
        val mapConfigValues = FirebaseRemoteConfig.getInstance().all
        for (entry in mapConfigValues.entries) {
            Log.d(
                TAG,
                entry.key + " : " + FirebaseRemoteConfig.getInstance().getString(entry.key)
            )
        }
    }
}
