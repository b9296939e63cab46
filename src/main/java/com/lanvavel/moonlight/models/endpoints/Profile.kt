/*
 * Edits the player's account with PUT form requests, and deletes it with a DELETE. Every call
 * answers an empty response.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.ResponseEmpty
import io.reactivex.Single
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.PUT

/**
 * The player's account. A Facebook player without a password proves itself with its access token.
 */
interface Profile {
    /**
     * The birthday and gender are sent as strings and the country as an id.
     */
    @FormUrlEncoded
    @PUT("profile/account")
    fun account(@Field("firstname") firstname: String, @Field("birthday") birthday: String,
                @Field("countryId") countryId: Int, @Field("gender") gender: String): Single<ResponseEmpty>

    @FormUrlEncoded
    @PUT("profile/password")
    fun editPassword(@Field("newPassword") newPassword: String, @Field("oldPassword") oldPassword: String?,
                     @Field("accessToken") accessToken: String?): Single<ResponseEmpty>

    /**
     * Same rule as the password edit: a null password or token is not sent.
     */
    @FormUrlEncoded
    @PUT("profile/email")
    fun editEmail(@Field("email") newEmail: String, @Field("password") password: String?,
                  @Field("accessToken") accessToken: String?): Single<ResponseEmpty>

    @DELETE("profile")
    fun deleteAccount(): Single<ResponseEmpty>

    /**
     * The avatar is sent as an int.
     */
    @FormUrlEncoded
    @PUT("profile/avatar")
    fun editAvatar(@Field("avatar") avatar: Int): Single<ResponseEmpty>
}
