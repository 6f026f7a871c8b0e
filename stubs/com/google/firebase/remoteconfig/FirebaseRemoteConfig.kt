// Stand-in for Firebase Remote Config (not served; no Firebase project here): answers from the app's defaults.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig private constructor() {
    private val defaults = ConcurrentHashMap<String, FirebaseRemoteConfigValue>()

    /** Every key the app gave a default for, with that default: nothing is ever fetched. */
    val all: Map<String, FirebaseRemoteConfigValue>
        get() = HashMap(defaults)

    /** Completes with false: no newer values were fetched and activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.clear()
        defaults.forEach { (key, value) -> this.defaults[key] = FirebaseRemoteConfigValue(value.toString()) }
        return Tasks.forResult(null)
    }

    /** Keys without a default read as "", false and 0. */
    fun getString(key: String): String = defaults[key]?.asString() ?: ""

    fun getBoolean(key: String): Boolean = defaults[key]?.asBoolean() ?: false

    fun getLong(key: String): Long = defaults[key]?.asLong() ?: 0L

    companion object {
        private val instance = FirebaseRemoteConfig()

        /**
         * Needs no FirebaseApp here; the real getInstance throws IllegalStateException when no
         * default FirebaseApp exists.
         */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
