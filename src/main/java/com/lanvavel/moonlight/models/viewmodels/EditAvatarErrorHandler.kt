/*
 * Converts a failure from the avatar edit request into a ResponseEmpty, so the Single emits a
 * value instead of an error. The Throwable goes to the view model's postError, and whatever that
 * returns is stored as the response's error. ProfileViewModel treats a non-null error as a failed
 * edit.
 */
package com.lanvavel.moonlight.models.viewmodels

import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.ResponseArray
import com.lanvavel.moonlight.models.entities.ResponseEmpty
import com.lanvavel.moonlight.models.entities.ResponseLong
import io.reactivex.functions.Function

/**
 * Keeps the view model so each failure is reported through that model's postError.
 * ProfileViewModel.editAvatar creates a new instance for each call and passes it to onErrorReturn.
 */
class EditAvatarErrorHandler(private val model: ApplicationViewModel) : Function<Throwable, ResponseEmpty> {
    // Turns a failure into a response of the expected type carrying the posted error
    override fun apply(error: Throwable): ResponseEmpty {
        return when (ResponseEmpty::class) {
            ResponseEmpty::class -> {
                // The when subject is ResponseEmpty::class itself, so this branch matches.
                // postError runs once for each failure that reaches the handler.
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
