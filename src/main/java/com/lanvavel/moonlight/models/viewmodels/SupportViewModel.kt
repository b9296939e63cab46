/*
 * Sends a support question and reports the outcome through messageSuccess. reset returns that flag
 * to false.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.repositories.SupportRepository

class SupportViewModel(private val mRepository: SupportRepository) : ApplicationViewModel() {

    val messageSuccess = MutableLiveData<Boolean>()

    fun addQuestion(questionId: Int, message: String) {
        // Posts true when the response carries no error and false otherwise, but only once the
        // Single succeeds.
        @Suppress("ReactiveStreamsUnusedPublisher")
        mRepository.addQuestion(questionId, message)
            .doCustomSubscribe()
            .doOnSuccess { response -> messageSuccess.postValue(response.error == null) }
            .subscribe()
    }

    public override fun reset(){
        super.reset()

        // setValue, unlike postValue, must be called on the main thread.
        messageSuccess.value = false
    }
}
