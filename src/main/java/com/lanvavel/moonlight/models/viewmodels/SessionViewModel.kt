/*
 * Drives sign-in, registration, password recovery and email checks by calling SessionRepository
 * and exposing the outcomes as LiveData for the UI to observe. Each request method wraps its
 * repository call with doCustomSubscribe and then, in doOnSuccess, posts the response's data or
 * error result to a LiveData field. Calls that return a session also pass that session's ad reward
 * view to RemoteConfigService. Results arrive through postValue, so observers see them later on
 * the main thread, while reset clears state directly. RegistrationData and its enums carry the
 * registration flow's state and bit flags.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.models.entities.AdRewardView
import com.lanvavel.moonlight.models.entities.Error
import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.models.repositories.SessionRepository
import com.lanvavel.moonlight.services.firebase.RemoteConfigService

class SessionViewModel(private val mRepository: SessionRepository) : ApplicationViewModel() {

    /**
     * Holds the current session; it becomes null on reset and also when a successful response
     * carries no data.
     */
    var sessionData = MutableLiveData<Session?>()
    /**
     * True when the password reset response had no error, false otherwise.
     */
    var forgottenPasswordSuccess = MutableLiveData<Boolean>()
    /**
     * True when the server reported no error for the checked address; reset sets it back to false.
     */
    var emailValid = MutableLiveData<Boolean>()
    /**
     * Written only by checkEmail on rejection, which reads the previous value to carry its flags
     * and screen forward.
     */
    var registrationData = MutableLiveData<RegistrationData>()

    /**
     * Assigns with .value, which LiveData allows only on the main thread, unlike the postValue
     * calls in the request callbacks; forgottenPasswordSuccess and registrationData keep their
     * values.
     */
    override fun reset() {
        super.reset()

        sessionData.value = null

        emailValid.value = false
    }

    /**
     * Posts the returned session even when it is null, then forwards its ad reward view, possibly
     * null, to the countdown in RemoteConfigService.
     */
    fun login(email: String, password: String) {
        mRepository.login(email, password)
            .doCustomSubscribe()
            .doOnSuccess {
                sessionData.postValue(it.data)
                updateAdRewardTimer(it.data?.marketing?.adRewardView)
            }.subscribe()
    }

    /**
     * Success handling matches login; only the argument passed to doCustomSubscribe differs.
     */
    fun loginFacebook(facebookId: String, accessToken: String) {
        mRepository.loginFacebook(facebookId, accessToken)
            .doCustomSubscribe(false)
            .doOnSuccess {
                sessionData.postValue(it.data)
                updateAdRewardTimer(it.data?.marketing?.adRewardView)
            }.subscribe()
    }

    /**
     * Same success handling as login, with false passed to doCustomSubscribe as in loginFacebook.
     */
    fun fastRegisterFacebook(facebookId: String, accessToken: String, firstName: String?, email: String?, dialogPrice: Int?, playerGroup: String) {
        mRepository.fastRegisterFacebook(facebookId, accessToken, firstName, email, dialogPrice, playerGroup)
            .doCustomSubscribe(false)
            .doOnSuccess {
                sessionData.postValue(it.data)
                updateAdRewardTimer(it.data?.marketing?.adRewardView)
            }.subscribe()
    }

    /**
     * Posts nothing, so sessionData keeps its value until reset or another sign-in call replaces
     * it.
     */
    fun logout() {
        mRepository.logout()
            .doCustomSubscribe(false)
            .subscribe()
    }

    fun forgottenPassword(email: String) {
        mRepository.forgottenPassword(email)
            .doCustomSubscribe()
            .doOnSuccess {
                forgottenPasswordSuccess.postValue(it.error == null)
            }.subscribe()
    }

    /**
     * isFast selects the repository call: false uses signin and true uses fastSigninCompleted, and
     * both handle success like login.
     */
    fun register(email: String, password: String, isFast: Boolean) {

        if (!isFast) {
            mRepository.signin(email, password)
                .doCustomSubscribe()
                .doOnSuccess {
                    sessionData.postValue(it.data)
                    updateAdRewardTimer(it.data?.marketing?.adRewardView)
                }.subscribe()
        } else {
            mRepository.fastSigninCompleted(email, password)
                .doCustomSubscribe()
                .doOnSuccess {
                    sessionData.postValue(it.data)
                    updateAdRewardTimer(it.data?.marketing?.adRewardView)
                }.subscribe()
        }
    }

    /**
     * Registers with a first name only, with no email or password, and handles success like login.
     */
    fun fastRegister(firstName: String, dialogPrice: Int?, playerGroup: String) {
        mRepository.fastSignin(firstName, dialogPrice, playerGroup)
            .doCustomSubscribe()
            .doOnSuccess {
                sessionData.postValue(it.data)
                updateAdRewardTimer(it.data?.marketing?.adRewardView)
            }.subscribe()
    }

    /**
     * email may be null; the resulting session is posted like in the other sign-in calls.
     */
    fun finalizeAccountWithFacebook(email: String?, facebookId: String, accessToken: String) {
        mRepository.finalizeAccountWithFacebook(email, facebookId, accessToken)
            .doCustomSubscribe()
            .doOnSuccess {
                sessionData.postValue(it.data)
                updateAdRewardTimer(it.data?.marketing?.adRewardView)
            }.subscribe()
    }

    fun checkEmail(email: String) {
        mRepository.checkEmail(email)
            .doCustomSubscribe()
            .doOnSuccess {
                if (it.error != null) {
                    // Only a rejected email updates registrationData; an accepted one changes
                    // emailValid alone. EMAIL_KO is ORed into the previous flags, so earlier bits
                    // stay set: a previous 0x02 gives 0x03. With no previous data,
                    // `EMAIL_OK.flag.inv() and 0x00` evaluates to 0, so the result is 0x01.
                    // desiredRegistrationScreen is carried over and defaults to EMAIL.
                    registrationData.postValue(
                        RegistrationData(
                            processState = RegistrationProcessState.EMAIL_KO.flag
                                    or (registrationData.value?.processState ?: (RegistrationProcessState.EMAIL_OK.flag.inv() and 0x00)),
                            error = it.error,
                            email = email,
                            desiredRegistrationScreen = registrationData.value?.desiredRegistrationScreen ?: DesiredRegistrationScreen.EMAIL
                        )
                    )
                }
                // Posted on every success, whether or not registrationData was updated above.
                emailValid.postValue(it.error == null)
            }.subscribe()
    }

    /**
     * Receives null when the response had no session or no marketing data.
     */
    private fun updateAdRewardTimer(adRewardView: AdRewardView?) {
        RemoteConfigService.updateCountdown(adRewardView)
    }

    /**
     * All fields except error and email are mutable vars; checkEmail posts a new instance rather
     * than changing the one held.
     */
    data class RegistrationData(
        var state: RegistrationState = RegistrationState.UNREGISTERED,
        var processState: Int = RegistrationProcessState.NONE.flag,
        var desiredRegistrationScreen: DesiredRegistrationScreen = DesiredRegistrationScreen.EMAIL,
        var previousRegistrationScreen: DesiredRegistrationScreen = DesiredRegistrationScreen.EMAIL,
        val error: Error? = null,
        val email: String? = null,
    )

    /**
     * Each value is a single bit that is ORed into processState, so 0x03 means both EMAIL_KO and
     * EMAIL_OK were recorded.
     */
    enum class RegistrationProcessState(val flag: Int) {
        NONE(0x00),
        EMAIL_KO(0x01),
        EMAIL_OK(0x02);
    }

    /**
     * UNREGISTERED is the only state, and it is the default for RegistrationData.state.
     */
    enum class RegistrationState(val flag: Int) {
        UNREGISTERED(0x00),
    }

    /**
     * EMAIL is the only screen, and it is the default for both the desired and previous screen in
     * RegistrationData.
     */
    enum class DesiredRegistrationScreen {
        EMAIL
    }
}
