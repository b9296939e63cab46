/*
 * Replaces a failed request's Throwable with an error response from the app's own Response family,
 * built from the view model's postError. It fits where RxJava takes a Function from Throwable to a
 * value.
 */
package com.lanvavel.moonlight.models.viewmodels

import com.lanvavel.moonlight.models.entities.ResponseArray
import com.lanvavel.moonlight.models.entities.ResponseEmpty
import com.lanvavel.moonlight.models.entities.ResponseLong

import io.reactivex.functions.Function

import retrofit2.Response

/**
 * Turns a failed request into an ordinary response value, so the stream ends with a success
 * instead of an error.
 */
class ResponseErrorHandler<T, R>(private val viewModel: ApplicationViewModel) :
    Function<Throwable, T> {
    /**
     * Each branch passes the result of viewModel.postError(error) as the second argument and leaves
     * the data null or empty.
     */
    override fun apply(error: Throwable): T {
        // Builds the error response matching the expected response kind
        return when (Response::class) {
            // Every branch casts to T without a check, so T must match the response type the
            // stream carries.
            ResponseEmpty::class -> {
                ResponseEmpty(null, viewModel.postError(error), null) as T
            }
            // ResponseArray gets an empty list rather than null, so code that reads its data can
            // iterate without a null check.
            ResponseArray::class -> {
                ResponseArray<Nothing>(null, viewModel.postError(error), listOf()) as T
            }
            ResponseLong::class -> {
                ResponseLong(null, viewModel.postError(error), 0L) as T
            }
            else -> {
                // The name is written in full because Response in this file refers to
                // retrofit2.Response through the import.
                com.lanvavel.moonlight.models.entities.Response<Nothing>(null, viewModel.postError(error), null) as T
            }
        }
    }
}
