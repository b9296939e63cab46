/*
 * Drives Facebook sign-in, account linking and unlinking for the player, and publishes the
 * outcomes through LiveData. login and link each register a callback on the shared callbackManager
 * and start a login that asks for email permission. On success, each callback fires an async Graph
 * "me" request for name and email. login stores the profile in facebookInfo, while link passes the
 * user id and token to the repository and reports the result through linkSuccess. unlink and
 * logout act on the server or the Facebook session, and PlayerData's Facebook flag is updated
 * alongside the outcomes.
 */
package com.lanvavel.moonlight.models.viewmodels

import android.app.Activity
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.entities.Facebook
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.repositories.FacebookRepository
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class FacebookViewModel(private val mPlayerData: PlayerData,
                                 private val mRepository: FacebookRepository) : ApplicationViewModel() {
    /**
     * This is null after reset and is set only by the login flow, through postValue, so the Graph
     * callback can publish it from any thread.
     */
    var facebookInfo = MutableLiveData<Facebook?>()
    var linkSuccess = MutableLiveData<Boolean>()
    var unlinkSuccess = MutableLiveData<Boolean>()
    /**
     * login and link both register their callbacks on this one manager, and the hosting activity
     * has to pass login results into it for those callbacks to run.
     */
    var callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun reset() {
        super.reset()
        facebookInfo.value = null
    }

    fun login(activity: Activity) {
        // The callback is registered before logInWithReadPermissions so that the result has a
        // receiver when the login screen returns.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {

                // Read the user information
                val accessToken = loginResult.accessToken
                val request: GraphRequest = GraphRequest.newMeRequest(accessToken
                ) { jsonObject: JSONObject?, response: GraphResponse? ->
                    try {
                        Log.println(Log.WARN, "facebooktag", jsonObject.toString())
                        // A null body goes to the catch, so the failure is only logged and nothing
                        // is published.
                        if (jsonObject == null) {
                            throw Exception()
                        }
                        // Without an id the response is ignored, and neither the profile nor the
                        // player flag changes.
                        if (jsonObject.has("id")) {
                            handleSignInResultFacebook(jsonObject, accessToken)
                            mPlayerData.setFacebookUser(true)
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                val parameters = Bundle()
                parameters.putString("fields", "name,email")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {}
            override fun onError(error: FacebookException) {
                Log.println(Log.WARN, "facebooktag", error.toString())
            }
        })
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("email"))
    }

    fun logout() {
        // This revokes the app's permissions on the server first, and the local logout and reset
        // run only in the completion callback, whatever the request's outcome.
        GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, { LoginManager.getInstance().logOut(); reset() }).executeAsync()
    }

    fun link(activity: Activity) {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // Read the user information
                val accessToken = loginResult.accessToken
                val request: GraphRequest = GraphRequest.newMeRequest(accessToken) { jsonObject: JSONObject?, graphResponse: GraphResponse? ->
                    try {
                        Log.println(Log.WARN, "facebooktag", jsonObject.toString())
                        if (jsonObject == null) {
                            throw Exception()
                        }
                        if (jsonObject.has("id")) {
                            // The player counts as a Facebook user, and the link as successful,
                            // only when the repository response carries no error.
                            mRepository.link(accessToken.userId, accessToken.token).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).doCustomSubscribe().doOnSuccess { response ->
                                mPlayerData.setFacebookUser(response.error == null)
                                linkSuccess.postValue(response.error == null)
                            }.subscribe()
                        } else {
                            // A profile without an id counts as a failed link.
                            linkSuccess.postValue(false)
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        linkSuccess.postValue(false)
                    }
                }
                val parameters = Bundle()
                parameters.putString("fields", "name,email")
                request.parameters = parameters
                request.executeAsync()
            }

            // A cancelled login is reported as a failed link, so observers still receive a result.
            override fun onCancel() {
                linkSuccess.postValue(false)
            }

            override fun onError(error: FacebookException) {
                Log.println(Log.WARN, "facebooktag", error.toString())
                linkSuccess.postValue(false)
            }
        })
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("email"))
    }

    fun unlink() {
        mRepository.unlink().subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).doCustomSubscribe().doOnSuccess { response ->
            mPlayerData.setFacebookUser(response.error != null)
            // This is true only when the response has no error.
            unlinkSuccess.postValue(response.error == null)
        }.subscribe()
    }

    private fun handleSignInResultFacebook(jsonObject: JSONObject, accessToken: AccessToken) {
        // A missing name or email does not throw, because optString substitutes a default.
        facebookInfo.postValue(Facebook(jsonObject.optString("name"), jsonObject.optString("email"), accessToken.token, accessToken.userId))
    }
}
