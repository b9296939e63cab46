/*
 * Sends a support message about the FAQ question with the given id through the Support endpoint;
 * the answer carries no data.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Support
import com.lanvavel.moonlight.models.entities.ResponseEmpty

import io.reactivex.Single

import retrofit2.Retrofit

class SupportRepository(apiService: Retrofit) {

    private val mSupportApi = apiService.create(Support::class.java)

    fun addQuestion(questionId: Int, message: String): Single<ResponseEmpty> =
        mSupportApi.addQuestion(questionId, message)

}
