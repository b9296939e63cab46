/*
 * Subclasses supply the three fields, and any of them can be null.
 */
package com.lanvavel.moonlight.models.entities

/**
 * Envelope of every game server answer: meta (notifications), an error when the call failed, and
 * the data.
 */
abstract class AbstractResponse<out T> {
    abstract val meta: Meta?
    abstract val error: Error?
    abstract val data: T?
}
