/*
 * Sends profile edits through ProfileRepository and publishes each outcome as LiveData. Every
 * chain subscribes on the single scheduler and observes on the main thread. An action-specific
 * handler turns any error into a ResponseEmpty carrying that error. The result goes to postSuccess
 * first, and then to the field for that action. An error of null means success.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.MutableLiveData
import com.lanvavel.moonlight.models.entities.ResponseEmpty
import com.lanvavel.moonlight.models.entities.ResponseInt
import com.lanvavel.moonlight.models.repositories.ProfileRepository
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ProfileViewModel(private val mRepository: ProfileRepository) : ApplicationViewModel() {
    /**
     * Holds the name that was sent, posted whether or not the request succeeded.
     */
    var firstnameChangeResponse: MutableLiveData<String> = MutableLiveData()
    var firstnameChangeSuccess: MutableLiveData<Boolean> = MutableLiveData()
    val emailChangeSuccess = MutableLiveData<Boolean>()
    val passwordChangeSuccess = MutableLiveData<Boolean>()
    val deleteSuccess = MutableLiveData<Boolean>()
    /**
     * Reassigned in reset, so observers must attach to the new instance to see later results.
     */
    var avatarChangeSuccess: MutableLiveData<ResponseInt> = MutableLiveData()

    /**
     * Tells subscribe which outcome field receives the result.
     */
    enum class SubscribeType {
        EMAIL_TYPE,
        PASSWORD_TYPE,
        DELETE_TYPE
    }

    fun setFirstname(firstname: String) {
        mRepository.putAccount(firstname)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(SetFirstnameErrorHandler(this))
                .doOnSuccess { postSuccess(it) }
                .doOnSuccess { response ->
                    firstnameChangeResponse.postValue(firstname)
                    // Error handlers fill error on failure, so null here means the server call
                    // succeeded.
                    val isSuccess = response.error == null

                    // The initial value is null and differs from both true and false, so the first
                    // outcome is always posted. A repeated identical outcome is not posted again.
                    if (firstnameChangeSuccess.value != isSuccess)
                        firstnameChangeSuccess.postValue(isSuccess)
                }
                .subscribe()
    }

    fun editPassword(oldPassword: String?, newPassword: String, accessToken: String?) {
        subscribe(mRepository.editPassword(oldPassword, newPassword, accessToken), SubscribeType.PASSWORD_TYPE)
    }

    fun editEmail(newEmail: String, password: String?, accessToken: String?) {
        subscribe(mRepository.editEmail(newEmail, password, accessToken), SubscribeType.EMAIL_TYPE)
    }

    fun deleteAccount() {
        subscribe(mRepository.deleteAccount(), SubscribeType.DELETE_TYPE)
    }

    /**
     * Observers get a ResponseInt holding the meta, the error and the requested avatar number, so
     * they know which avatar was attempted even when the request failed.
     */
    fun editAvatar(avatar: Int) {
        mRepository.editAvatar(avatar)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(EditAvatarErrorHandler(this))
                .doOnSuccess { postSuccess(it) }
                .doOnSuccess { response -> avatarChangeSuccess.postValue(ResponseInt(response.meta, response.error, avatar)) }
                .subscribe()
    }

    /**
     * Shared pipeline for the three ResponseEmpty actions. It differs from setFirstname and
     * editAvatar only in where the boolean outcome is posted.
     */
    private fun subscribe(response: Single<ResponseEmpty>, subscribeType: SubscribeType) {
        response.subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(ProfileSubscribeErrorHandler(this))
                .doOnSuccess { postSuccess(it) }
                .doOnSuccess { responseEmpty ->
                    val isSuccess = responseEmpty.error == null
                    // The match is exhaustive over the enum, so adding a SubscribeType forces a
                    // new branch here.
                    when (subscribeType) {
                        SubscribeType.EMAIL_TYPE -> emailChangeSuccess.postValue(isSuccess)
                        SubscribeType.PASSWORD_TYPE -> passwordChangeSuccess.postValue(isSuccess)
                        SubscribeType.DELETE_TYPE -> deleteSuccess.postValue(isSuccess)
                    }
                }
                .subscribe()
    }

    /**
     * Uses setValue, which LiveData only allows on the main thread, so reset must be called there.
     */
    override fun reset() {
        super.reset()
        // Replaced rather than cleared, which drops the old observers and brings back the null
        // initial value the check in setFirstname depends on.
        firstnameChangeSuccess = MutableLiveData()
        // These are val fields, so they are reset to false in place and their observers are kept.
        emailChangeSuccess.value = false
        passwordChangeSuccess.value = false
        deleteSuccess.value = false
        avatarChangeSuccess = MutableLiveData()
    }
}
