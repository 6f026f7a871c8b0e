// Stand-in for a Firebase Performance trace: times itself and writes its name, duration and attributes to the log.
package com.google.firebase.perf.metrics

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class Trace internal constructor(private val name: String) {
    private val attributes = ConcurrentHashMap<String, String>()
    private var startNanos = 0L

    fun start() {
        startNanos = System.nanoTime()
    }

    fun putAttribute(attribute: String, value: String) {
        attributes[attribute] = value
    }

    /**
     * Without start() this times from zero; the real Trace refuses a stop before start and records
     * nothing.
     */
    fun stop() {
        val millis = (System.nanoTime() - startNanos) / 1_000_000
        Log.d("FirebasePerformance", "trace $name: $millis ms $attributes")
    }
}
