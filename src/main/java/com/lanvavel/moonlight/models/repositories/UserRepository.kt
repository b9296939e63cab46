/*
 * Fetches the session of the player the current requests are signed for, through the User endpoint
 * built on the given Retrofit instance.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.User
import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.Session

import io.reactivex.Single

import retrofit2.Retrofit

class UserRepository(apiService: Retrofit) {

    private val mUserApi = apiService.create(User::class.java)

    fun getUser(): Single<Response<Session>> = mUserApi.getUser()

}
