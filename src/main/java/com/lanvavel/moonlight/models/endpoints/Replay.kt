/*
 * Three POSTs with empty answers. Only the episode replay takes a parameter, the episode id.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.ResponseEmpty
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Playing again: an episode, the intro or the whole storyline.
 */
interface Replay {
    @FormUrlEncoded
    @POST("replay/episode")
    fun startReplay(@Field("episodeId") episodeId: Int): Single<ResponseEmpty>

    @POST("replay/intro")
    fun restartIntro(): Single<ResponseEmpty>

    @POST("replay/storyline")
    fun restartStoryline(): Single<ResponseEmpty>
}
