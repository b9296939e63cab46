/*
 * A single GET whose data is one HomeData.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.HomeData
import com.lanvavel.moonlight.models.entities.Response
import io.reactivex.Single
import retrofit2.http.GET

/**
 * What the home screen shows.
 */
interface Home {
    @GET("home")
    fun getHomeData(): Single<Response<HomeData>>
}
