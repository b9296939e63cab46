/*
 * Wraps three repository requests in reactive chains and publishes each outcome to LiveData for
 * observers. Each public method starts one request, and a success flag turns true only when the
 * response has no error.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.repositories.MarketingRepository

class MarketingViewModel(private val mRepository: MarketingRepository) : ApplicationViewModel() {

    val freeLevelSuccess = MutableLiveData<Boolean>()
    var validateNewAdRewardSuccess = MutableLiveData<Boolean>()
    val doubledLevels = MutableLiveData<List<Int>>()


    fun freeLevel() {
        mRepository.freeLevel()
            .doCustomSubscribe()
            .doOnSuccess {
                // postValue lets this callback run off the main thread.
                freeLevelSuccess.postValue(it.error == null)
            }
            .doOnError {
                freeLevelSuccess.postValue(false)
            }
            .subscribe()
    }

    fun validateNewAdReward(amount: Int) {

        // An amount of zero or less reports false at once without calling the repository; for
        // example, 0 gives false.
        if(amount <= 0) {
            validateNewAdRewardSuccess.postValue(false)
            return
        }

        mRepository.validateNewAdReward(amount)
            .doCustomSubscribe()
            .doOnSuccess {
                validateNewAdRewardSuccess.postValue(it.error == null)
            }
            .subscribe()
    }

    fun getDoubledLevels() {
        mRepository.getDoubledLevels()
            .doCustomSubscribe()
            .doOnSuccess {
                doubledLevels.postValue(it.data)
            }
            .doOnError {
                // A failed request replaces any earlier list with an empty one.
                doubledLevels.postValue(emptyList())
            }
            .subscribe()
    }
}
