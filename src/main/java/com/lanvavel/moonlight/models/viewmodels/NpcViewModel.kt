/*
 * Loads three character lists into LiveData, each through one shared fetch helper: the intro
 * characters, the story characters and the vampires menu.
 */
package com.lanvavel.moonlight.models.viewmodels

import android.os.Parcelable

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.entities.Npc
import com.lanvavel.moonlight.models.entities.PublicNpc
import com.lanvavel.moonlight.models.entities.ResponseArray
import com.lanvavel.moonlight.models.repositories.NpcRepository

import io.reactivex.Single

class NpcViewModel(private val mRepository: NpcRepository) : ApplicationViewModel() {

    /**
     * Each list is fetched when first read. A failed fetch gives an empty list.
     */
    val introNpcs: LiveData<List<Npc>> by lazy { fetch(mRepository.getIntroNpcs()) }
    val storyNpcs: LiveData<List<Npc>> by lazy { fetch(mRepository.getStoryNPCs()) }
    val publicNpcs: LiveData<List<PublicNpc>> by lazy { fetch(mRepository.npcs) }

    /**
     * Creates the LiveData and starts the request at once. Because the callers are lazy, each list
     * is requested only on its first read. postValue lets the answer arrive off the main thread.
     */
    private fun <T : Parcelable> fetch(request: Single<ResponseArray<T>>) = MutableLiveData<List<T>>().also { list ->
        request.doCustomSubscribe()
            .doOnSuccess { list.postValue(it.data) }
            .subscribe()
    }
}
