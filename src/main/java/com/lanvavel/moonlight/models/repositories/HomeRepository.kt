/*
 * Fetches the home screen data through the Home endpoint built on the given Retrofit instance;
 * nothing is sent until the returned Single is subscribed.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Home
import com.lanvavel.moonlight.models.entities.HomeData
import com.lanvavel.moonlight.models.entities.Response

import io.reactivex.Single

import retrofit2.Retrofit

class HomeRepository(apiService: Retrofit) {

    private val mHomeApi = apiService.create(Home::class.java)

    fun getHomeData(): Single<Response<HomeData>> = mHomeApi.getHomeData()

}
