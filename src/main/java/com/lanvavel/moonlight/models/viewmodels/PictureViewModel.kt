/*
 * Loads the journal's illustrations and the album from PictureRepository, each into its own
 * LiveData on first read.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.entities.AlbumPicture
import com.lanvavel.moonlight.models.entities.PictureData
import com.lanvavel.moonlight.models.repositories.PictureRepository

class PictureViewModel(private val mRepository: PictureRepository) : ApplicationViewModel() {

    /**
     * The journal's illustrations and the album, each fetched when first read. A failed fetch
     * gives an empty list.
     */
    val pictures: LiveData<List<PictureData>> by lazy {
        // The illustrations come inside a Pictures wrapper; when the data is missing, an empty
        // list is posted rather than null.
        MutableLiveData<List<PictureData>>().also { pictures ->
            mRepository.pictures
                .doCustomSubscribe()
                .doOnSuccess { pictures.postValue(it.data?.pictures ?: emptyList()) }
                .subscribe()
        }
    }

    val album: LiveData<List<AlbumPicture>> by lazy {
        // Unlike pictures, the album list is posted as the response holds it, with no wrapper to
        // unpack.
        MutableLiveData<List<AlbumPicture>>().also { album ->
            mRepository.album
                .doCustomSubscribe()
                .doOnSuccess { album.postValue(it.data) }
                .subscribe()
        }
    }
}
