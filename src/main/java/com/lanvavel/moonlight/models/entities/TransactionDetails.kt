package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A store purchase as sent to the bank server: who bought which product, at what price, with the
 * store receipt and its signature. The bank answers with the purchase token to consume.
 */
@Parcelize
data class TransactionDetails(
    val userId: Int = 0,
    val productId: String = "",
    val country: String = "",
    val amount: String = "",
    val currency: String = "",
    val orderId: String = "",
    val receipt: String = "",
    val signature: String = "",
    val token: String? = null
) : Parcelable
