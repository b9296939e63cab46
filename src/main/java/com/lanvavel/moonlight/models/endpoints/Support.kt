/*
 * A form POST that sends the FAQ question id with the player's message. It answers an empty
 * response.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.ResponseEmpty
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Messages to the support team, about a FAQ question.
 */
interface Support {
    @FormUrlEncoded
    @POST("support/question")
    fun addQuestion(@Field("questionId") questionId: Int, @Field("message") message: String): Single<ResponseEmpty>
}
