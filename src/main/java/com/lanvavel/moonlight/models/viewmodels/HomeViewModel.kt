/*
 * Loads the home screen data into LiveData, once per view model.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.entities.HomeData
import com.lanvavel.moonlight.models.repositories.HomeRepository

class HomeViewModel(private val mRepository: HomeRepository) : ApplicationViewModel() {

    /**
     * What the home screen shows, fetched when first read. A failed fetch posts nothing.
     */
    val homeData: LiveData<HomeData> by lazy {
        // A response without data is skipped rather than posted as null, so observers never
        // receive null here and keep whatever they last saw.
        MutableLiveData<HomeData>().also { homeData ->
            mRepository.getHomeData()
                .doCustomSubscribe()
                .doOnSuccess { response -> response.data?.let { homeData.postValue(it) } }
                .subscribe()
        }
    }
}
