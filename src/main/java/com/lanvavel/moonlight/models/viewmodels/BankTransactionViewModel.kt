/*
 * Relays a store purchase to the bank and reports the outcome to the screen as a one-shot event.
 * notifyTransaction hands the repository's Single to subscribe, which turns the response into a
 * pair and posts it to transactionSuccess.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.TransactionDetails
import com.lanvavel.moonlight.models.repositories.BankTransactionRepository
import com.lanvavel.moonlight.utils.EventWrapper

import io.reactivex.Single

class BankTransactionViewModel(private val mRepository: BankTransactionRepository) : ApplicationViewModel() {

    /**
     * One event per notified purchase: whether the bank credited it, and the transaction as the
     * bank answered it (with the token to consume), null on failure.
     */
    val transactionSuccess = MutableLiveData<EventWrapper<Pair<Boolean, TransactionDetails?>>>()

    fun notifyTransaction(transaction: TransactionDetails) {
        subscribe(mRepository.notifyTransaction(transaction))
    }

    /**
     * Posts the bank's answer; a failed request posts false with no transaction.
     */
    private fun subscribe(request: Single<Response<TransactionDetails>>) {
        // Success depends only on the response's error: a response with no error counts as
        // credited even when its data is null.
        request.doCustomSubscribe()
            .doOnSuccess { transactionSuccess.postValue(EventWrapper(Pair(it.error == null, it.data))) }
            .subscribe()
    }
}
