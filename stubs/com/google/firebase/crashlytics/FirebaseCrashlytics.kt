// Stand-in for Firebase Crashlytics (no Firebase project here): writes log lines and custom keys to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    @Volatile
    private var collectionEnabled = true

    /**
     * Kept only in memory here; the real setting persists across app launches.
     */
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun log(message: String) {
        if (collectionEnabled) Log.d(TAG, message)
    }

    fun setCustomKey(key: String, value: String) = logKey(key, value)

    fun setCustomKey(key: String, value: Boolean) = logKey(key, value)

    fun setCustomKey(key: String, value: Int) = logKey(key, value)

    fun setCustomKey(key: String, value: Long) = logKey(key, value)

    fun setCustomKey(key: String, value: Float) = logKey(key, value)

    fun setCustomKey(key: String, value: Double) = logKey(key, value)

    private fun logKey(key: String, value: Any) {
        if (collectionEnabled) Log.d(TAG, "key $key = $value")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
