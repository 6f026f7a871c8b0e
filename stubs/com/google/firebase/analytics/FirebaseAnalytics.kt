// Stand-in for Firebase Analytics (no Firebase project here): writes events and user properties to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    @Volatile
    private var collectionEnabled = true

    /**
     * Kept only in memory here; the real setting persists across app launches.
     */
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setUserProperty(name: String, value: String?) {
        if (collectionEnabled) Log.i(TAG, "user property $name = $value")
    }

    fun logEvent(name: String, params: Bundle?) {
        if (collectionEnabled) Log.i(TAG, "event $name $params")
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
