/*
 * Maps any Throwable to a ResponseEmpty carrying the result of model.postError. A replay request
 * can then end in a value that reports the failure rather than an error signal.
 */
package com.lanvavel.moonlight.models.viewmodels

import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.ResponseArray
import com.lanvavel.moonlight.models.entities.ResponseEmpty
import com.lanvavel.moonlight.models.entities.ResponseLong
import io.reactivex.functions.Function

/**
 * The model passed in is the one whose postError records the failure. The handler holds no other
 * state, so an instance can be reused.
 */
class ReplaySubscribeErrorHandler(private val model: ApplicationViewModel) : Function<Throwable, ResponseEmpty> {
    // Turns a failure into a response of the expected type carrying the posted error
    override fun apply(error: Throwable): ResponseEmpty {
        return when (ResponseEmpty::class) {
            ResponseEmpty::class -> {
                // Selected because the subject is ResponseEmpty::class. The error is the only
                // field set.
                ResponseEmpty(
                        error = model.postError(error)
                )
            }
            ResponseArray::class -> {
                ResponseArray(
                        error = model.postError(error),
                        data = emptyList()
                )
            }
            ResponseLong::class -> {
                ResponseLong(
                        error = model.postError(error)
                )
            }
            else -> {
                Response(
                        error = model.postError(error)
                )
            }
        } as ResponseEmpty
    }
}
