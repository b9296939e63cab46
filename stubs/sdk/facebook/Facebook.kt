// Stand-in for the Facebook SDK core (com.facebook): access tokens and Graph requests answered
// locally, without network. /me answers the profile a test gave LoginManager.signInNext, a
// permission DELETE answers success.
package com.facebook

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.login.LoginManager
import org.json.JSONObject

class AccessToken(val token: String, val userId: String) {
    companion object {
        private var current: AccessToken? = null
        @JvmStatic
        fun getCurrentAccessToken() = current
        @JvmStatic
        fun setCurrentAccessToken(token: AccessToken?) {
            current = token
        }
    }
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        /** Logins are answered by the stand-in LoginManager directly, so no activity result is for us. */
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        }
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

open class FacebookException(message: String?) : RuntimeException(message)

enum class HttpMethod { GET, POST, DELETE }

class GraphResponse(val jsonObject: JSONObject?)

class GraphRequest(val accessToken: AccessToken?, val graphPath: String, var parameters: Bundle?,
                   val httpMethod: HttpMethod, val callback: Callback?) {
    fun interface Callback {
        fun onCompleted(response: GraphResponse)
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(jsonObject: JSONObject?, response: GraphResponse?)
    }

    fun executeAsync() {
        // Any other request, or one without a token, completes with a null JSON object and no
        // error object, unlike the Graph API, which reports a FacebookRequestError.
        val answer = when {
            accessToken == null -> null
            httpMethod == HttpMethod.DELETE && graphPath.trim('/') == "me/permissions" -> JSONObject().put("success", true)
            // Without a fields parameter only id comes back, while the Graph API's /me also
            // returns name by default.
            httpMethod == HttpMethod.GET && graphPath.trim('/') == "me" -> {
                val profile = LoginManager.getInstance().profileOf(accessToken)
                JSONObject().put("id", accessToken.userId).also { me ->
                    parameters?.getString("fields")?.split(",")?.forEach { f -> profile?.opt(f.trim())?.let { me.put(f.trim(), it) } }
                }
            }
            else -> null
        }
        Handler(Looper.getMainLooper()).post { callback?.onCompleted(GraphResponse(answer)) }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?) =
            GraphRequest(accessToken, "me", null, HttpMethod.GET, Callback { callback?.onCompleted(it.jsonObject, it) })
    }
}
