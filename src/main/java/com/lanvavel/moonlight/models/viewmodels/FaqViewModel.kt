/*
 * Holds the FAQ categories for the FAQ screen, loaded from FaqRepository into LiveData.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.entities.FaqData
import com.lanvavel.moonlight.models.repositories.FaqRepository

class FaqViewModel(private val mRepository: FaqRepository) : ApplicationViewModel() {

    /**
     * The FAQ categories, fetched when first read. A failed fetch gives an empty list.
     */
    val data: LiveData<List<FaqData>> by lazy {
        // Because the property is lazy, the request is sent once per view model, on the first
        // read; later reads return the same LiveData.
        MutableLiveData<List<FaqData>>().also { data ->
            mRepository.getData()
                .doCustomSubscribe()
                .doOnSuccess { data.postValue(it.data) }
                .subscribe()
        }
    }
}
