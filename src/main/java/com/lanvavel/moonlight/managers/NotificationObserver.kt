/*
 * Adapts an observer of Notification to LiveData of EventWrapper: each change passes on
 * contentIfNotHandled, and a null result never reaches the wrapped observer.
 */
package com.lanvavel.moonlight.managers

import androidx.lifecycle.Observer
import com.lanvavel.moonlight.models.entities.Notification
import com.lanvavel.moonlight.utils.EventWrapper

internal class NotificationObserver<T>(private val observer: Observer<in Notification>) :
    Observer<EventWrapper<Notification>> {
    override fun onChanged(t: EventWrapper<Notification>) {
        t.contentIfNotHandled?.let {
            observer.onChanged(it)
        }
    }
}
