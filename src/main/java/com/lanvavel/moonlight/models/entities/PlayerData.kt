/*
 * Keeps the player's Session and republishes it through LiveData whenever it is replaced or its
 * Facebook flag changes. Registration, Facebook status and email are read from session.user rather
 * than from the private fields. reset clears the flags, installs a fresh Session and restarts the
 * remote-config countdown at 0.
 */
package com.lanvavel.moonlight.models.entities

import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.services.firebase.RemoteConfigService

class PlayerData {

    /**
     * Private data
     */
    private var isRegistered: Boolean = false
    private var email: String = ""

    /**
     * Observable data
     */
    val observableSession = MutableLiveData<Session>()

    /**
     * Public data
     */
    var hasData: Boolean = true

    var session: Session = Session()
        set(value) {
            field = value
            // postValue delivers to observers later on the main thread, so rapid successive sets
            // may reach observers only as the last value.
            observableSession.postValue(value)
        }

    fun isRegistered(): Boolean {
        return session.user.hasPassword || session.user.hasFacebookId
    }

    /**
     * Facebook data
     */
    fun setFacebookUser(value: Boolean) {
        session.user.hasFacebookId = value
        // Changing session.user bypasses the session setter, so the change is posted explicitly
        // here.
        observableSession.postValue(session)
    }

    fun isFacebookUser(): Boolean {
        return session.user.hasFacebookId
    }

    fun getEmail() : String {
        val value = session.user.authentification.email
        return if (value == null) {
            ""
        } else {
            value
        }
    }

    /**
     * Clear data
     */
    fun reset() {
        hasData = false
        // The flag is cleared and posted on the old session before the fresh Session below
        // replaces it and is posted again.
        setFacebookUser(false)
        email = ""
        session = Session()
        RemoteConfigService.reinitializeCountdown(0)
    }

    override fun toString(): String {
        return "hasData=$hasData, isRegistered=${isRegistered()}, isFacebookUser=${isFacebookUser()}, email=${getEmail()}, session=${session}"
    }
}
