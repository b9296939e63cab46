// Stand-in for the Facebook login (com.facebook.login): a login signs in as the user a test gave
// signInNext and is cancelled otherwise.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import org.json.JSONObject
import java.util.UUID

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null
    private var next: AccessToken? = null
    private val profiles = HashMap<String, JSONObject>()

    /** Test hook: the next logIn succeeds as this Facebook user; returns the token it will give. */
    fun signInNext(userId: String, name: String, email: String?): AccessToken {
        profiles[userId] = JSONObject().put("id", userId).put("name", name).apply { if (email != null) put("email", email) }
        return AccessToken("EAA${UUID.randomUUID().toString().replace("-", "")}", userId).also { next = it }
    }

    internal fun profileOf(token: AccessToken) = profiles[token.userId]

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    /**
     * permissions are ignored and no login screen appears; signInNext decides the outcome, where
     * the Facebook SDK lets the user log in.
     */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val token = next
        next = null
        Handler(Looper.getMainLooper()).post {
            if (token == null) callback?.onCancel()
            else {
                AccessToken.setCurrentAccessToken(token)
                callback?.onSuccess(LoginResult(token))
            }
        }
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private val instance = LoginManager()
        @JvmStatic
        fun getInstance() = instance
    }
}
