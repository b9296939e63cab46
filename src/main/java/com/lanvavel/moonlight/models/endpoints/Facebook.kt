/*
 * The link call sends the Facebook id and access token as form fields. The unlink call sends a
 * DELETE to the same path with no body. Both answer an empty response.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.ResponseEmpty
import io.reactivex.Single
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Linking the player's account to a Facebook account.
 */
interface Facebook {
    @FormUrlEncoded
    @POST("facebook/link")
    fun link(@Field("facebookId") facebookId: String, @Field("accessToken") accessToken: String): Single<ResponseEmpty>

    @DELETE("facebook/link")
    fun unlink(): Single<ResponseEmpty>
}
