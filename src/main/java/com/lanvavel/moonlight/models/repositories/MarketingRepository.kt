/*
 * Wraps the Marketing endpoint interface that Retrofit implements, passing each call straight
 * through and returning its Single unchanged, so threading, errors and loading state are left to
 * the subscriber.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Marketing
import com.lanvavel.moonlight.models.entities.DoubledLevel
import com.lanvavel.moonlight.models.entities.ResponseArray
import com.lanvavel.moonlight.models.entities.ResponseLong

import io.reactivex.Single

import retrofit2.Retrofit

class MarketingRepository(mApiService: Retrofit) {

    private val mMarketingApi = mApiService.create(Marketing::class.java)

    /**
     * The entity Marketing is written with its full package because the imported endpoint
     * interface has the same simple name.
     */
    fun freeLevel(): Single<ResponseArray<com.lanvavel.moonlight.models.entities.Marketing>> {
        return mMarketingApi.freeLevel()
    }

    fun validateNewAdReward(amount: Int): Single<ResponseLong>
        = mMarketingApi.validateNewAdReward(amount)

    fun getDoubledLevels(): Single<DoubledLevel>
            = mMarketingApi.getDoubledLevels()

}
