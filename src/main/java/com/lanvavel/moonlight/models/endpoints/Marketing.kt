package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.DoubledLevel
import com.lanvavel.moonlight.models.entities.ResponseArray
import com.lanvavel.moonlight.models.entities.ResponseLong
import com.lanvavel.moonlight.models.entities.Marketing as MarketingData
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Offers: the bank's free level, rewarded ads and the bank levels whose amount is doubled.
 */
interface Marketing {
    /** Takes the free level; answers the player's offers. */
    @POST("marketing/free-level")
    fun freeLevel(): Single<ResponseArray<MarketingData>>

    /** Credits the reward of a watched ad; answers the seconds until the next ad. */
    @FormUrlEncoded
    @POST("marketing/ad-reward")
    fun validateNewAdReward(@Field("amount") amount: Int): Single<ResponseLong>

    /** Answers the doubled amounts (twice the product level). */
    @GET("marketing/doubled-levels")
    fun getDoubledLevels(): Single<DoubledLevel>
}
