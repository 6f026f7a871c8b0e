// Stand-in for Firebase Performance (not served): its traces and HTTP metrics time themselves and log.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.HttpMetric
import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    fun newTrace(name: String): Trace = Trace(name)

    fun newHttpMetric(url: String, httpMethod: String): HttpMetric = HttpMetric(url, httpMethod)

    companion object {
        private val instance = FirebasePerformance()

        // Needs no FirebaseApp here; the real getInstance throws IllegalStateException when no
        // default FirebaseApp exists.
        @JvmStatic
        fun getInstance(): FirebasePerformance = instance
    }
}
