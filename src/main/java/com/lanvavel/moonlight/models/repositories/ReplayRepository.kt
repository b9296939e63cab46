/*
 * Forwards replay requests to the Replay endpoint, either replaying one episode by its id or
 * restarting the intro or the storyline, each giving a Single of an empty response.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Replay
import com.lanvavel.moonlight.models.entities.ResponseEmpty

import io.reactivex.Single

import retrofit2.Retrofit

class ReplayRepository(mApiService: Retrofit) {

    private val mReplay: Replay = mApiService.create(Replay::class.java)

    fun startReplay(episodeId: Int): Single<ResponseEmpty> {
        return mReplay.startReplay(episodeId)
    }

    fun restartIntro(): Single<ResponseEmpty> {
        return mReplay.restartIntro()
    }

    fun restartStoryline(): Single<ResponseEmpty> {
        return mReplay.restartStoryline()
    }

}
