/*
 * Shared setup for the Robolectric tests. The @Before step clears state left by the previous test
 * and starts recording created activities. The helpers poll conditions while running the main
 * looper in real time. The @After step lets late work finish, stops Koin, and forces every
 * recorded activity and its fragments to DESTROYED.
 */
package com.lanvavel.moonlight

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.gameserver.GameServer
import com.lanvavel.moonlight.managers.ErrorManager
import com.lanvavel.moonlight.managers.NotificationManager
import com.lanvavel.moonlight.models.entities.NotificationType
import com.lanvavel.moonlight.services.api.ApiService
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the app's Robolectric tests: the game-server stand-in on loopback, reset before each
 * test, and helpers that let the app's network work finish while the main looper runs.
 * The app's singletons (ApiService, ErrorManager...) outlive a test, so each test starts signed
 * out, with no error or notification left pending, and ends with its activities destroyed, which drops their
 * observers.
 */
abstract class AppTest {
    val server: GameServer = GameServer.shared
    /**
     * Filled in creation order by the lifecycle callbacks that resetApp registers.
     */
    private val activities = mutableListOf<Activity>()

    @Before
    fun resetApp() {
        server.reset()
        // Both keys are set to "anonymous", the signed-out value the other tests also set before
        // the launcher runs.
        ApiService.publicKey = "anonymous"
        ApiService.privateKey = "anonymous"
        // Reading the property consumes a pending error event, so the next observer does not
        // receive it.
        ErrorManager.allErrors.value?.contentIfNotHandled
        // A throwaway lifecycle owner: its observers, subscribed while RESUMED, take any pending
        // notification of each type, and moving the owner to DESTROYED removes them again.
        val drain = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle() = registry
        }
        drain.registry.currentState = Lifecycle.State.RESUMED
        NotificationType.values().forEach { NotificationManager.subscribeToNotificationType(drain, it, Observer {}) }
        drain.registry.currentState = Lifecycle.State.DESTROYED
        // Records every activity the app creates, including those started through intents, so
        // stopApp can tear them down.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { activities += activity }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    @After
    fun stopApp() {
        // Downloads the screens started (Live2D archives, sounds) report back within this test.
        val settled = System.currentTimeMillis() + if (activities.isEmpty()) 0 else SETTLE_MILLIS
        // There is no wait when the test created no activity; otherwise the main looper gets one
        // second of real time.
        waitUntil { System.currentTimeMillis() >= settled }
        // Koin refuses a second start while one is running, so it is stopped before the next
        // test's application starts it.
        stopKoin()
        // Only lifecycles still at least CREATED are moved; setting a LifecycleRegistry to
        // DESTROYED removes the observers bound to these screens.
        activities.filterIsInstance<FragmentActivity>().forEach { activity ->
            (activity.supportFragmentManager.fragments.map { it.lifecycle } + activity.lifecycle)
                .filter { it.currentState.isAtLeast(Lifecycle.State.CREATED) }
                .forEach { (it as LifecycleRegistry).currentState = Lifecycle.State.DESTROYED }
        }
    }

    /** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is checked before any idling, so a condition that already holds returns
        // without running the looper.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short real sleep gives background threads, such as network calls, time to post
            // their results.
            Thread.sleep(10)
        }
    }

    /** The next activity the app started, waiting for it. */
    fun nextStartedActivity(): Intent {
        var intent: Intent? = null
        // Each call pops one intent off the shadow application's queue of started activities, so
        // intents are consumed in the order they were started.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** Starts the activity an intent names, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

    private companion object {
        const val SETTLE_MILLIS = 1000L
    }
}
