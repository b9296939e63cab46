/*
 * Starts or restarts replays through ReplayRepository and reports each result in replaySuccess as
 * a ReplayResponse. It records whether the call succeeded and whether it was the intro. Scheduling
 * comes from doCustomSubscribe. A value with a null error counts as success, and any error signal
 * still reaching the chain is posted as a failure.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData
import com.lanvavel.moonlight.models.entities.ReplayResponse
import com.lanvavel.moonlight.models.entities.ResponseEmpty
import com.lanvavel.moonlight.models.repositories.ReplayRepository
import com.lanvavel.moonlight.services.api.ApiService
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReplayViewModel(private val mRepository: ReplayRepository) : ApplicationViewModel() {
    /**
     * Reassigned nowhere here, so observers attached once keep receiving every replay outcome.
     */
    var replaySuccess: MutableLiveData<ReplayResponse> = MutableLiveData()

    fun startReplay(episodeId: Int) {
        subscribe(mRepository.startReplay(episodeId), false)
    }

    fun restartCurrentStoryline() {
        // Passes no storyline, so ApiService.storyLine keeps whatever value it already holds.
        restartStoryline()
    }

    fun restartIntro() {
        subscribe(mRepository.restartIntro(), true)
    }

    private fun restartStoryline(storyLine: String? = null) {
        // Updates the shared ApiService.storyLine before the restart request is built. A null
        // argument leaves it unchanged.
        if (storyLine != null) ApiService.storyLine = storyLine

        subscribe(mRepository.restartStoryline(), false)
    }

    private fun subscribe(response: Single<ResponseEmpty>, isIntro: Boolean) {
        // Both paths post exactly one ReplayResponse per request, carrying the isIntro flag given
        // by the caller.
        response.doCustomSubscribe()
                .doOnSuccess { responseEmpty -> replaySuccess.postValue(ReplayResponse(success = responseEmpty.error == null, isIntro = isIntro)) }
                .doOnError { replaySuccess.postValue(ReplayResponse(success = false, isIntro = isIntro)) }
                .subscribe()
    }

    override fun reset() {
        super.reset()
        // Clears the last outcome so a new observer does not see a stale result. This uses
        // setValue, which must run on the main thread.
        replaySuccess.value = null
    }
}
