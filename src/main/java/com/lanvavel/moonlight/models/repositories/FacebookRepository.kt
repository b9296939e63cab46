/*
 * Links the player's account to a Facebook id and access token, or unlinks it, through the
 * Facebook endpoint; both calls answer with an empty response.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Facebook
import com.lanvavel.moonlight.models.entities.ResponseEmpty

import io.reactivex.Single

import retrofit2.Retrofit

class FacebookRepository(apiService: Retrofit) {

    private val mFacebookApi = apiService.create(Facebook::class.java)

    fun link(facebookId: String, accessToken: String): Single<ResponseEmpty> =
        mFacebookApi.link(facebookId, accessToken)

    fun unlink(): Single<ResponseEmpty> = mFacebookApi.unlink()

}
