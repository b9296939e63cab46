// Stand-in for Firebase Cloud Messaging: the service base class, messages a test can build, and
// topic subscriptions kept in memory (subscribedTopics) instead of sent to a server.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onDeletedMessages() {}
    open fun onNewToken(token: String) {}
}

class RemoteMessage(val data: Map<String, String> = emptyMap(), val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}

class FirebaseMessaging private constructor() {
    val subscribedTopics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String): Task<Void> {
        subscribedTopics.add(topic)
        // Completes at once without any server, while Firebase's task finishes only after the
        // server confirms.
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic
        fun getInstance() = instance
    }
}
