// Stand-in for the Firebase Analytics ktx helper: builds the Bundle and hands it to the FirebaseAnalytics stand-in.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    logEvent(name, ParametersBuilder().apply(block).bundle)
}

class ParametersBuilder {
    internal val bundle = Bundle()

    /**
     * Only String values here; the real ParametersBuilder also takes Long, Double and Bundle
     * values.
     */
    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}
