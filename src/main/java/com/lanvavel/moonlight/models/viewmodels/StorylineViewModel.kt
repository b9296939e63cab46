/*
 * Exposes the repository's storyline list as LiveData. The Single is converted to a Flowable so
 * LiveDataReactiveStreams can subscribe to it.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.lanvavel.moonlight.models.entities.StorylineWithNpc
import com.lanvavel.moonlight.models.repositories.StorylineRepository

class StorylineViewModel(private val mRepository: StorylineRepository) : ApplicationViewModel() {

    val storyline = MutableLiveData<StorylineWithNpc>()

    fun getStorylines(): LiveData<List<StorylineWithNpc>>  {
        @Suppress("ReactiveStreamsUnusedPublisher")
        val liveData = mRepository.getStorylines()
            .doCustomSubscribe()
            .toFlowable()

        // fromPublisher subscribes while the LiveData has active observers. map then hands
        // observers only the response's data, which may be null. Each call builds a new LiveData
        // and a new chain.
        return Transformations.map(LiveDataReactiveStreams.fromPublisher(liveData)) {
            it.data
        }
    }

}
