/*
 * Runs MLFirebaseMessagingService under Robolectric and reads what it posts through the shadow
 * NotificationManager. A data-only message is expected to post nothing. A message with a
 * notification payload posts one notification with its title and body, and tapping it opens
 * LauncherActivity. A new token is expected to subscribe the PUSH_REMOTE_CONFIG topic.
 */
package com.lanvavel.moonlight.services.firebase

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.lanvavel.moonlight.activities.LauncherActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MLFirebaseMessagingServiceTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own service.
     */
    private val service = Robolectric.setupService(MLFirebaseMessagingService::class.java)
    private val notifications = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun stop() = stopKoin()

    @Test
    fun aNotificationPayloadIsShownAndOpensTheApp() {
        service.onMessageReceived(RemoteMessage(mapOf("k" to "v"), null))
        assertEquals(0, notifications.allNotifications.size)
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("New episode", "Beliath waits")))
        // single() also fails when more than one notification was posted.
        val shown = notifications.allNotifications.single()
        assertEquals("New episode", shadowOf(shown).contentTitle)
        assertEquals("Beliath waits", shadowOf(shown).contentText)
        assertEquals(LauncherActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun aNewTokenSubscribesTheRemoteConfigTopic() {
        service.onNewToken("token-1")
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.contains("PUSH_REMOTE_CONFIG"))
    }
}
