/*
 * Gives read access to the Picture endpoint through two properties, each holding a Single built
 * once at construction.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Picture
import com.lanvavel.moonlight.models.entities.AlbumPicture
import com.lanvavel.moonlight.models.entities.Pictures
import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.ResponseArray

import io.reactivex.Single

import retrofit2.Retrofit

class PictureRepository(mApiService: Retrofit) {

    private val mPictureApi = mApiService.create(Picture::class.java)

    /**
     * Both Singles are reused across reads, so the data is fetched again on each subscription and
     * is not cached here.
     */
    val pictures: Single<Response<Pictures>> = mPictureApi.getPictures()

    val album: Single<ResponseArray<AlbumPicture>> = mPictureApi.getAlbum()

}
