/*
 * Handles a Graph API callback: if the returned JSON has an "id", it links the token's user id and
 * token through the view model's repository and reports the outcome on linkSuccess, while a
 * missing id or any thrown exception posts false.
 */
package com.lanvavel.moonlight.models.viewmodels

import android.util.Log
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import org.json.JSONObject

internal class FacebookViewModelLinkRequest(
    private val linkCallback: FacebookViewModelLinkCallback,
    private val accessToken: AccessToken
) : GraphRequest.GraphJSONObjectCallback {

    override fun onCompleted(jsonObject: JSONObject?, response: GraphResponse?) {
        try {
            // The !! makes a null jsonObject throw here, which the catch turns into a false
            // linkSuccess.
            Log.println(
                Log.WARN,
                "facebooktag",
                jsonObject!!.toString()
            )
            if (jsonObject.has("id")) {
                with(linkCallback.viewModel) {
                    mRepository
                        .link(accessToken.userId, accessToken.token)
                        .doCustomSubscribe()
                        .doOnSuccess {
                            // A link response with no error counts as success, and that one
                            // boolean both updates player data and is posted to observers.
                            mPlayerData.setFacebookUser(it.error == null)
                            linkSuccess.postValue(it.error == null)
                        }
                        .subscribe()
                }
            } else {
                //TODO Facebook link error
                linkCallback.viewModel.linkSuccess.postValue(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            //TODO Facebook link error
            linkCallback.viewModel.linkSuccess.postValue(false)
        }
    }
}
