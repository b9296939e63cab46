/*
 * A single GET whose data is a list of FaqData.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.FaqData
import com.lanvavel.moonlight.models.entities.ResponseArray
import io.reactivex.Single
import retrofit2.http.GET

/**
 * The FAQ, by category.
 */
interface Faq {
    @GET("faq")
    fun getData(): Single<ResponseArray<FaqData>>
}
