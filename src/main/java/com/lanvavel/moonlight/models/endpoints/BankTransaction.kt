/*
 * A single POST that sends the purchase details as the JSON body. The answer wraps
 * TransactionDetails in the common Response envelope.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.TransactionDetails
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The bank server (BankApiService): a store purchase is checked and credited, and answered with
 * the purchase token to consume.
 */
interface BankTransaction {
    @POST("transactions")
    fun notifyTransaction(@Body transaction: TransactionDetails): Single<Response<TransactionDetails>>
}
