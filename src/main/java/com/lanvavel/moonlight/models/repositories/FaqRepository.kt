/*
 * Fetches the FAQ categories from the Faq endpoint built on the given Retrofit instance.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Faq
import com.lanvavel.moonlight.models.entities.FaqData
import com.lanvavel.moonlight.models.entities.ResponseArray

import io.reactivex.Single

import retrofit2.Retrofit

class FaqRepository(apiService: Retrofit) {

    private val mFaqApi = apiService.create(Faq::class.java)

    /**
     * The Single sends the request only when it is subscribed.
     */
    fun getData(): Single<ResponseArray<FaqData>> = mFaqApi.getData()

}
