/*
 * Turns throwables into Error values and routes them through LiveData channels. Each
 * ErrorSpecificCode gets its own channel keyed by its detailedCode. storeError posts an error to
 * the channel matching its code. It also posts to allErrors when that code belongs to an
 * ErrorSpecificCode not marked as overridden. Events travel in an EventWrapper, and subscribers
 * receive only its contentIfNotHandled value.
 */
package com.lanvavel.moonlight.managers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.lanvavel.moonlight.AppApplication
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.ErrorSpecificCode
import com.lanvavel.moonlight.models.entities.Error
import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.utils.EventWrapper

import java.net.SocketTimeoutException

import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.HttpException

object ErrorManager {

    /**
     * Holds one entry per ErrorSpecificCode, created in init. An error whose code matches none of
     * them is posted to no specific channel.
     */
    private val specificErrors = mutableMapOf<String, MutableLiveData<EventWrapper<Error>>>()
    val allErrors: MutableLiveData<EventWrapper<Error>> = MutableLiveData()
    /**
     * Codes listed here do not reach allErrors.
     */
    private val overriddenErrors: MutableSet<ErrorSpecificCode> = mutableSetOf()

    init {
        ErrorSpecificCode.values().forEach { errorCode ->
            specificErrors[errorCode.detailedCode] = MutableLiveData()
        }
    }

    /**
     * Logs the trace and builds an Error. It then posts the error to the matching channels and
     * returns it so the caller can also use it directly.
     */
    fun storeError(throwable: Throwable): Error {
        throwable.printStackTrace()
        val errorMessage: String = throwable.localizedMessage ?: ""
        val error = when (throwable) {
            is HttpException -> {
                val errorResponse = throwable.response()
                // The body is parsed with the API's Retrofit converter for Response. A missing
                // body, a body not in the API's format or a missing error falls back to code "0"
                // with the throwable's message.
                val responseData = errorResponse?.errorBody()?.let {
                    @Suppress("UNCHECKED_CAST")
                    val converter = ApiService.api.responseBodyConverter<Any>(
                        Response::class.java,
                        arrayOf<Annotation>()
                    ) as Converter<ResponseBody, Response<*>>
                    runCatching { converter.convert(it) }.getOrNull()
                }
                responseData?.error ?: Error("0", errorMessage)
            }
            is SocketTimeoutException -> {
                // Uses the localized timeout text when AppApplication.instance is available, and
                // the throwable's message otherwise.
                Error(
                    "0", AppApplication.instance?.getString(R.string.error_timeout)
                        ?: errorMessage
                )
            }
            else -> {
                Error("0", errorMessage)
            }
        }
        // The ?. skips posting when the code has no channel.
        specificErrors[error.code]?.postValue(EventWrapper(error))
        // For example, a code subscribed with overrideDefault true reaches only its specific
        // channel. A code not among ErrorSpecificCode reaches neither channel.
        if (ErrorSpecificCode.values().any { errorSpecificCode ->
                errorSpecificCode.detailedCode == error.code && !overriddenErrors.contains(
                    errorSpecificCode
                )
            }) {
            allErrors.postValue(EventWrapper(error))
        }
        return error
    }

    /**
     * overrideDefault adds the code to overriddenErrors, and nothing here ever removes it. Each
     * call registers a new observer.
     */
    fun subscribeToErrorType(owner: LifecycleOwner, errorSpecificCode: ErrorSpecificCode, observer: Observer<Error>, overrideDefault: Boolean = false) {
        if (overrideDefault) {
            overriddenErrors.add(errorSpecificCode)
        }
        // A null contentIfNotHandled is skipped, so the caller's observer only receives events
        // that value yields.
        specificErrors[errorSpecificCode.detailedCode]?.observe(owner, Observer { event ->
            event.contentIfNotHandled?.let {
                observer.onChanged(it)
            }
        })
    }
}
