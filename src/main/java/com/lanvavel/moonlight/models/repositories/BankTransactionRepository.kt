/*
 * Sends a store purchase to the bank server through the BankTransaction endpoint built from the
 * given Retrofit instance, and returns the bank's answer as a Single.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.BankTransaction
import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.TransactionDetails

import io.reactivex.Single

import retrofit2.Retrofit

class BankTransactionRepository(mBankApiService: Retrofit) {

    /**
     * Retrofit builds the endpoint once, when the repository is created.
     */
    private val mBankTransactionApi = mBankApiService.create(BankTransaction::class.java)

    fun notifyTransaction(transaction: TransactionDetails): Single<Response<TransactionDetails>> =
        mBankTransactionApi.notifyTransaction(transaction)

}
