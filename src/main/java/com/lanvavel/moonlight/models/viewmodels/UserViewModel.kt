/*
 * Loads the signed-in player's session into LiveData, once per view model.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.models.repositories.UserRepository

class UserViewModel(private val mRepository: UserRepository) : ApplicationViewModel() {

    /**
     * The player of the current API keys, fetched when first read. A failed fetch gives null.
     */
    val user: LiveData<Session?> by lazy {
        // The response's data is posted as it is, so observers see null when the answer carries no
        // session.
        MutableLiveData<Session?>().also { user ->
            mRepository.getUser()
                .doCustomSubscribe()
                .doOnSuccess { user.postValue(it.data) }
                .subscribe()
        }
    }
}
