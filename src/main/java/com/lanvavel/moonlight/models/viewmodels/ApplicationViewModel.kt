/*
 * Provides a base view model whose doCustomSubscribe runs a Single on one background thread and
 * delivers it on the main thread. It turns failures into typed fallback responses that hold a
 * stored Error, and it counts requests in flight to drive loading.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lanvavel.moonlight.managers.ErrorManager
import com.lanvavel.moonlight.managers.NotificationManager
import com.lanvavel.moonlight.models.entities.AbstractResponse
import com.lanvavel.moonlight.models.entities.Error
import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.ResponseArray
import com.lanvavel.moonlight.models.entities.ResponseEmpty
import com.lanvavel.moonlight.models.entities.ResponseLong

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class ApplicationViewModel : ViewModel() {

    var error: MutableLiveData<Error?> = MutableLiveData()
    val loading: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * PublishedApi lets the public inline doCustomSubscribe read and write this internal counter
     * from inside callers' code.
     */
    @PublishedApi internal var loadingCount: Int = 0
        set(value) {
            if (field <= 0) field = 0
            field = value
        }

    /**
     * Records the throwable with ErrorManager and posts it with postValue, so this may run off the
     * main thread; the same Error goes into the fallback response.
     */
    fun postError(throwable: Throwable): Error {
        return ErrorManager.storeError(throwable).also { error.postValue(it) }
    }

    fun postSuccess(response: AbstractResponse<*>) {
        response.meta?.let { meta ->
            NotificationManager.storeNotifications(meta.notifications)
        }
    }

    open fun reset() {
        // This uses setValue, so reset must run on the main thread.
        error.value = Error()
    }

    /**
     * T is reified so that its class can be checked at run time to pick the fallback type.
     */
    inline fun <reified T : Any> Single<T>.doCustomSubscribe(
        hasLoading: Boolean = true,
        withSuccess: Boolean = true
    ): Single<T> {
        var result: Single<T> = this
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            // A failure becomes a response of the expected type carrying the stored error
            .onErrorReturn {
                when (T::class) {
                    ResponseEmpty::class -> ResponseEmpty(error = postError(it), data = null)
                    // A failed list request yields an empty list rather than null, and a failed
                    // Long request yields 0.
                    ResponseArray::class -> ResponseArray(error = postError(it), data = emptyList())
                    ResponseLong::class -> ResponseLong(error = postError(it), data = 0L)
                    else -> Response<Nothing>(error = postError(it), data = null)
                } as T
            }

        if (hasLoading) {
            result = result
                .doOnSubscribe {
                    // Counts requests in flight, so loading goes false only when the last one
                    // finishes or is cancelled. postValue allows this from the worker thread.
                    loadingCount++
                    loading.postValue(true)
                }
                .doOnError {
                    loadingCount--
                    if (loadingCount == 0) loading.postValue(false)
                }
                .doOnSuccess {
                    // Failures already turned into values above also end here. With two
                    // overlapping requests the count goes 1 then 2; the first success leaves 1 and
                    // loading stays true, and the second brings it to 0 and posts false.
                    loadingCount--
                    if (loadingCount == 0) loading.postValue(false)
                }
                .doOnDispose {
                    loadingCount--
                    if (loadingCount == 0) loading.postValue(false)
                }
        }

        if (withSuccess) {
            result = result.doOnSuccess {
                // This is also reached by the fallback responses built in onErrorReturn.
                if (it is AbstractResponse<*>) postSuccess(it)
            }
        }

        return result
    }
}
