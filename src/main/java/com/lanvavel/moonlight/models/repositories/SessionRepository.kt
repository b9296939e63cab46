/*
 * Forwards sign-in, login, logout and account-completion calls to the Session endpoint; every
 * method passes its arguments through in the same order and returns the endpoint's Single. Calls
 * that can open a session yield a Response wrapping the Session entity, and the rest yield an
 * empty response. The entity is written with its full package because the imported endpoint
 * interface shares its simple name.
 */
package com.lanvavel.moonlight.models.repositories

import com.lanvavel.moonlight.models.endpoints.Session
import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.ResponseEmpty

import io.reactivex.Single

import retrofit2.Retrofit

class SessionRepository(apiService: Retrofit) {

    private val mSession = apiService.create(Session::class.java)

    fun login(
        email: String,
        password: String
    ):Single<Response<com.lanvavel.moonlight.models.entities.Session>> {
        return mSession.login(email, password)
    }

    fun loginFacebook(facebookId: String,
                      accessToken: String): Single<Response<com.lanvavel.moonlight.models.entities.Session>> {
        return mSession.loginFacebook(facebookId, accessToken)
    }

    fun logout(): Single<ResponseEmpty> {
        return mSession.logout()
    }

    fun forgottenPassword(email: String): Single<ResponseEmpty> {
        return mSession.forgottenPassword(email)
    }

    fun signin(
        email: String,
        password: String
    ): Single<Response<com.lanvavel.moonlight.models.entities.Session>> {
        return mSession.signin(email, password)
    }

    /**
     * dialogPrice may be null and is passed on as it is; the endpoint receives firstName,
     * dialogPrice and playerGroup in that order.
     */
    fun fastSignin(firstName: String, dialogPrice: Int?,
                   playerGroup: String): Single<Response<com.lanvavel.moonlight.models.entities.Session>> {
        return mSession.fastSignin(firstName, dialogPrice, playerGroup)
    }

    fun fastSigninCompleted(email: String,
                            password: String): Single<Response<com.lanvavel.moonlight.models.entities.Session>> {
        return mSession.fastSigninCompleted(email, password)
    }

    /**
     * email may be null here, while the Facebook id and token are required.
     */
    fun finalizeAccountWithFacebook(email: String?, facebookId: String,
                                    accessToken: String): Single<Response<com.lanvavel.moonlight.models.entities.Session>> {
        return mSession.finalizeAccountWithFacebook(email, facebookId, accessToken)
    }

    /**
     * firstName and email are nullable here, unlike in fastSignin, and reach the endpoint
     * unchanged alongside the Facebook id and token.
     */
    fun fastRegisterFacebook(
        facebookId: String, accessToken: String, firstName: String?,
        email: String?, dialogPrice: Int?, playerGroup: String
    ): Single<Response<com.lanvavel.moonlight.models.entities.Session>> {
        return mSession.fastRegisterFacebook(facebookId, accessToken, firstName, email,
            dialogPrice, playerGroup)
    }

    fun checkEmail(email: String): Single<ResponseEmpty> = mSession.checkEmail(email)

}
