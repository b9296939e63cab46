/*
 * A GET that answers, inside Response, a Session for the player the keys belong to.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.Session
import io.reactivex.Single
import retrofit2.http.GET

/**
 * The player the request keys belong to, as a session.
 */
interface User {
    @GET("user")
    fun getUser(): Single<Response<Session>>
}
