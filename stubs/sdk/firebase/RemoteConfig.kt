// Stand-in for Firebase Remote Config: answers the defaults given to setDefaultsAsync; a fetch
// completes at once without a server and activates nothing new.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private var values: Map<String, String> = emptyMap()
    var configSettings = FirebaseRemoteConfigSettings.Builder().build()
        private set
    val all: Map<String, String> get() = values.toMap()

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        values = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        configSettings = settings
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean?> = Tasks.forResult(false)

    fun getString(key: String) = values[key] ?: ""
    fun getLong(key: String) = values[key]?.toLongOrNull() ?: 0L
    /**
     * Only exactly "true" counts, while Remote Config also reads 1, t, yes, y and on, in any case,
     * as true.
     */
    fun getBoolean(key: String) = values[key] == "true"

    companion object {
        private val instance = FirebaseRemoteConfig()
        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 43200L
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { interval = seconds }
        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}
