/*
 * Keeps one LiveData per NotificationType. storeNotifications posts each notification, wrapped in
 * EventWrapper, to the channel of its type. A subscriber observes one channel through a
 * NotificationObserver.
 */
package com.lanvavel.moonlight.managers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.lanvavel.moonlight.models.entities.Notification
import com.lanvavel.moonlight.models.entities.NotificationType
import com.lanvavel.moonlight.utils.EventWrapper

/**
 * Dispatches the notifications that come with server responses, one channel per type. Each
 * notification is handled once.
 */
object NotificationManager {

    /**
     * The channels are built once, with one for every enum value, so the lookup by type always
     * finds one.
     */
    private val notifications = NotificationType.values().associateWith { MutableLiveData<EventWrapper<Notification>>() }

    /**
     * Notifications of an unknown type are dropped.
     */
    fun storeNotifications(list: List<Notification>) {
        // postValue may be called from any thread, and the value is delivered on the main thread.
        list.forEach { notification ->
            notification.type?.let { notifications[it]?.postValue(EventWrapper(notification)) }
        }
    }

    /**
     * A new subscriber can receive the last notification already stored for the type, because
     * LiveData delivers its current value on observe.
     */
    fun subscribeToNotificationType(owner: LifecycleOwner, notificationType: NotificationType, observer: Observer<in Notification>) {
        notifications.getValue(notificationType).observe(owner, NotificationObserver<Notification>(observer))
    }
}
