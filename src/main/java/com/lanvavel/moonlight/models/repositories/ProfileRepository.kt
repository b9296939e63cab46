/*
 * Forwards account and profile changes to the Profile endpoint, each returning a Single of an
 * empty response for the caller to subscribe to.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Profile
import com.lanvavel.moonlight.models.entities.ResponseEmpty

import io.reactivex.Single

import retrofit2.Retrofit

class ProfileRepository(apiService: Retrofit) {

    private val mProfileApi = apiService.create(Profile::class.java)

    /**
     * Callers that pass only firstname send the default birthday, country id and gender written
     * here.
     */
    fun putAccount(firstname: String, birthday: String = "1970-01-01",
                   countryId: Int = 72, gender: String = "m"): Single<ResponseEmpty> {
        return mProfileApi.account(firstname, birthday, countryId, gender)
    }

    fun editPassword(oldPassword: String?, newPassword: String,
                     accessToken: String?) : Single<ResponseEmpty> {
        // The endpoint takes the new password before the old one, so this order differs from the
        // method's parameters and must stay matched if either changes.
        return mProfileApi.editPassword(newPassword, oldPassword, accessToken)
    }

    fun editEmail(newEmail: String, password: String?,
                  accessToken: String?): Single<ResponseEmpty> {
        return mProfileApi.editEmail(newEmail, password, accessToken)
    }

    fun deleteAccount(): Single<ResponseEmpty> {
        return mProfileApi.deleteAccount()
    }

    fun editAvatar(avatar: Int): Single<ResponseEmpty> {
        return mProfileApi.editAvatar(avatar)
    }

}
