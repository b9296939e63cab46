/*
 * Turns incoming Firebase Cloud Messaging notification payloads into a local system notification
 * that opens LauncherActivity when tapped. Messages that carry no notification part are ignored.
 * On each token refresh it subscribes the app to the PUSH_REMOTE_CONFIG topic again and passes the
 * new token to AppsFlyer for uninstall tracking. Every notification goes through sendNotification,
 * which first makes sure the channel exists and then builds and posts the notification.
 */
package com.lanvavel.moonlight.services.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.appsflyer.AppsFlyerLib
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.LauncherActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MLFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MLMessagingService"
        /**
         * The channel is created with this id and every notification is built with it, so the two
         * must stay identical.
         */
        private const val CHANNEL_ID = "All updates"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Data-only messages have a null notification part and produce no visible notification
        // here.
        remoteMessage.notification?.let {
            sendNotification(it)
        }
    }

    override fun onDeletedMessages() {
        Log.d(TAG, "Message deleted")
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")
        // The subscription is requested again after every token refresh.
        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_REMOTE_CONFIG")
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext,token)
    }

    private fun sendNotification(notification: RemoteMessage.Notification) {
        // This runs before every notification; calling it again with an existing channel id does
        // not create a second channel.
        createNotificationChannel()
        val intent = Intent(this, LauncherActivity::class.java)
        // If LauncherActivity is already in the task, the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, R.string.messaging_service_request_code, intent,
            PendingIntent.FLAG_ONE_SHOT)
        // The small icon is looked up by drawable name at run time rather than through a generated
        // R constant.
        val resID = resources.getIdentifier("img_avatar_beliath_xml", "drawable", packageName)
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(resID)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id of 1 means a new notification replaces any earlier one that is still shown.
        notificationManager.notify(1, notificationBuilder.build())
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets notifications on this channel appear as heads-up alerts on API
            // 26+.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, "Updates", importance)
            channel.description = "Subscribed to all push notifications"

            // Register the channel with the system
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

}
