/*
 * Hands a LiveData payload to its first reader only.
 */
package com.lanvavel.moonlight.utils

/**
 * Wraps a value sent through LiveData so that it is handled once: [contentIfNotHandled] gives it
 * the first time and null after, so a re-subscribing observer does not handle it again.
 */
class EventWrapper<out T>(private val content: T) {
    private var hasBeenHandled = false

    /**
     * Any read consumes the value, so even a read that only inspects it leaves every later read
     * null.
     */
    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) null else content.also { hasBeenHandled = true }
}
