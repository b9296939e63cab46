/*
 * Fits where RxJava takes a Function from Throwable to a value, and replaces a failed request's
 * error with a response object. The view model's postError is called once per failure.
 */
package com.lanvavel.moonlight.models.viewmodels

import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.ResponseArray
import com.lanvavel.moonlight.models.entities.ResponseEmpty
import com.lanvavel.moonlight.models.entities.ResponseLong
import io.reactivex.functions.Function

/**
 * Rx error handler that turns a Throwable into a response value whose error comes from postError,
 * so subscribers receive a result instead of an error.
 */
class ResponseArrayErrorHandler<T, R>(private val viewModel: ApplicationViewModel) :
    Function<Throwable, T> {


    /**
     * Only the error field is set; data keeps the constructor's default. The value built is cast
     * to T without a check, so T must be the response type the stream carries.
     */
    override fun apply(error: Throwable): T {
        return when (ResponseArray::class) {
            ResponseEmpty::class -> ResponseEmpty(error = viewModel.postError(error))
            ResponseArray::class -> ResponseArray<Nothing>(error = viewModel.postError(error))
            ResponseLong::class -> ResponseLong(error = viewModel.postError(error))
            else -> Response<Nothing>(error = viewModel.postError(error))
        } as T
    }
}
