/*
 * The pictures call answers one Pictures object. The album call answers a list of AlbumPicture.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.AlbumPicture
import com.lanvavel.moonlight.models.entities.Pictures
import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.ResponseArray
import io.reactivex.Single
import retrofit2.http.GET

/**
 * The journal's illustrations.
 */
interface Picture {
    @GET("pictures")
    fun getPictures(): Single<Response<Pictures>>

    @GET("pictures/album")
    fun getAlbum(): Single<ResponseArray<AlbumPicture>>
}
