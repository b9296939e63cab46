/*
 * Every call here is either a form POST or a GET with a query. The sign-in calls answer the
 * session, with its new keys, inside Response. Logout, password reset and the e-mail check answer
 * an empty response. Retrofit leaves out nullable form fields passed as null. For example, a null
 * dialogPrice or first name is not sent.
 */
package com.lanvavel.moonlight.models.endpoints

import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.ResponseEmpty
import com.lanvavel.moonlight.models.entities.Session as SessionData
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Sign in, sign up and sign out. Every sign-in answers the session with its new keys.
 */
interface Session {
    /**
     * Signs in with an e-mail and a password sent as form fields.
     */
    @FormUrlEncoded
    @POST("session/login")
    fun login(@Field("email") email: String, @Field("password") password: String): Single<Response<SessionData>>

    /**
     * Signs in with a Facebook id and its access token.
     */
    @FormUrlEncoded
    @POST("session/login/facebook")
    fun loginFacebook(@Field("facebookId") facebookId: String, @Field("accessToken") accessToken: String): Single<Response<SessionData>>

    /**
     * Takes no parameters. The request keys identify the player.
     */
    @POST("session/logout")
    fun logout(): Single<ResponseEmpty>

    /**
     * Sends only the e-mail. The answer carries no data.
     */
    @FormUrlEncoded
    @POST("session/password/forgotten")
    fun forgottenPassword(@Field("email") email: String): Single<ResponseEmpty>

    /** Registers the current (fast signed-in) player with an e-mail and a password. */
    @FormUrlEncoded
    @POST("session/signin")
    fun signin(@Field("email") email: String, @Field("password") password: String): Single<Response<SessionData>>

    /** Creates a player from a first name alone. */
    @FormUrlEncoded
    @POST("session/signin/fast")
    fun fastSignin(@Field("firstname") firstName: String, @Field("dialogPrice") dialogPrice: Int?,
                   @Field("playerGroup") playerGroup: String): Single<Response<SessionData>>

    /** Gives the fast signed-in player an e-mail and a password. */
    @FormUrlEncoded
    @POST("session/signin/fast/complete")
    fun fastSigninCompleted(@Field("email") email: String, @Field("password") password: String): Single<Response<SessionData>>

    /** Gives the fast signed-in player a Facebook sign-in. */
    @FormUrlEncoded
    @POST("session/signin/facebook/complete")
    fun finalizeAccountWithFacebook(@Field("email") email: String?, @Field("facebookId") facebookId: String,
                                    @Field("accessToken") accessToken: String): Single<Response<SessionData>>

    /** Creates a player from a Facebook account. */
    @FormUrlEncoded
    @POST("session/signin/facebook")
    fun fastRegisterFacebook(@Field("facebookId") facebookId: String, @Field("accessToken") accessToken: String,
                             @Field("firstname") firstName: String?, @Field("email") email: String?,
                             @Field("dialogPrice") dialogPrice: Int?, @Field("playerGroup") playerGroup: String): Single<Response<SessionData>>

    /** Answers an error when the e-mail is invalid or already used. */
    @GET("session/email")
    fun checkEmail(@Query("email") email: String): Single<ResponseEmpty>
}
