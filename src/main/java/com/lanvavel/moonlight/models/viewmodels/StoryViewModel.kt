/*
 * Turns story repository calls into LiveData updates: each action's Single is subscribed, and a
 * successful response with non-null data is posted to story. fetchHomeInit also posts that same
 * data to homeInit. A response whose data is null leaves both holders unchanged. postValue hands
 * the value to the main thread, so the success callbacks may run on any thread.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.StoryData
import com.lanvavel.moonlight.models.repositories.StoryRepository

import io.reactivex.Single

class StoryViewModel(private val mRepository: StoryRepository) : ApplicationViewModel() {

    val story = MutableLiveData<StoryData>()
    /**
     * Only fetchHomeInit writes this, always together with story.
     */
    val homeInit = MutableLiveData<StoryData>()

    fun fetchStory() {
        subscribe(mRepository.getStory())
    }

    fun fetchHomeInit() {
        // Kept out of subscribe because it must also fill homeInit. Both holders receive the same
        // StoryData instance.
        @Suppress("ReactiveStreamsUnusedPublisher")
        mRepository.getStory()
            .doCustomSubscribe()
            .doOnSuccess { response ->
                // update home init and story
                if (response.data != null) {
                    homeInit.postValue(response.data)
                    story.postValue(response.data)
                }
            }
            ?.subscribe()
    }

    fun episodeStart() {
        subscribe(mRepository.episodeStart())
    }

    fun end() {
        subscribe(mRepository.end())
    }

    fun move(placeId: Int) {
        subscribe(mRepository.move(placeId))
    }

    fun talk(dialogId: Int) {
        subscribe(mRepository.talk(dialogId))
    }

    /**
     * A null Single is skipped without error. doOnSuccess is attached before subscribe, so the
     * story update runs when the Single emits a success.
     */
    private fun subscribe(single: Single<Response<StoryData>>?) {
        if (single != null) {
            @Suppress("ReactiveStreamsUnusedPublisher")
            single.doCustomSubscribe()
                ?.doOnSuccess { response ->
                    // update story
                    if (response.data != null) {
                        story.postValue(response.data)
                    }
                }
                ?.subscribe()
        }
    }

}
