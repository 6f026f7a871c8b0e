// Stand-in for a Firebase Performance HTTP metric: times itself, logs request, response code and duration.
package com.google.firebase.perf.metrics

import android.util.Log

class HttpMetric internal constructor(private val url: String, private val httpMethod: String) {
    private var responseCode = 0
    private var startNanos = 0L

    fun start() {
        startNanos = System.nanoTime()
    }

    fun setHttpResponseCode(responseCode: Int) {
        this.responseCode = responseCode
    }

    fun stop() {
        val millis = (System.nanoTime() - startNanos) / 1_000_000
        Log.d("FirebasePerformance", "$httpMethod $url: $responseCode, $millis ms")
    }
}
