/*
 * Every GET or POST here answers StoryData inside Response. The state the server returns after
 * each call replaces the one held by the app.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.StoryData
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The story: every call answers the new story state.
 */
interface Story {
    /**
     * Reads the state without changing it.
     */
    @GET("story")
    fun getStory(): Single<Response<StoryData>>

    /** Ends the current moment (the episode, when nothing is left to play). */
    @POST("story/end")
    fun end(): Single<Response<StoryData>>

    /**
     * Moves to the place given by its id.
     */
    @FormUrlEncoded
    @POST("story/move")
    fun move(@Field("placeId") placeId: Int): Single<Response<StoryData>>

    /**
     * Plays the dialog given by its id.
     */
    @FormUrlEncoded
    @POST("story/talk")
    fun talk(@Field("dialogId") dialogId: Int): Single<Response<StoryData>>

    /**
     * Takes no parameters and starts the next episode.
     */
    @POST("story/episode/start")
    fun episodeStart(): Single<Response<StoryData>>
}
