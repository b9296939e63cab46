/*
 * Forwards story actions to the Story endpoint; fetching, ending, moving to a place, talking
 * through a dialog and starting an episode all return a Single of a Response carrying StoryData,
 * so callers can handle every step with one type.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Story
import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.StoryData

import io.reactivex.Single

import retrofit2.Retrofit

class StoryRepository(apiService: Retrofit) {

    private val mStory = apiService.create(Story::class.java)

    fun getStory(): Single<Response<StoryData>> {
        return mStory.getStory()
    }

    fun end(): Single<Response<StoryData>> {
        return mStory.end()
    }

    fun move(placeId: Int): Single<Response<StoryData>> {
        return mStory.move(placeId)
    }

    fun talk(dialogId: Int): Single<Response<StoryData>> {
        return mStory.talk(dialogId)
    }

    fun episodeStart(): Single<Response<StoryData>> {
        return mStory.episodeStart()
    }

}
