/*
 * Sends meeting analytics events, Crashlytics logs and keys, and Firebase Performance traces and
 * HTTP metrics, and writes most calls to a local logger. init must run first to create the
 * analytics and Crashlytics clients. Until then both are null, so their calls are skipped, but
 * events still reach Tracker. Running traces and HTTP metrics are kept in concurrent maps, keyed
 * by name plus id or by the built URL. A stop call finds its object by the same key, removes it
 * and then finishes it. An enabled flag makes the Firebase-bound calls return early.
 */
package app.meeting.rtc

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import app.logging.LogManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.HttpMetric
import com.google.firebase.perf.metrics.Trace
import java.util.concurrent.ConcurrentHashMap
import analytics2.Tracker

object MeetingAnalytics {
    private val logger = LogManager.createLogger("RtcAnalytics", "ANALYTICS")
    /**
     * Stays null until init runs, so logEvent's ?.apply skips Firebase and sends events only to
     * the logger and Tracker.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var crashlytics: FirebaseCrashlytics? = null
    /**
     * Null until setServerUrl runs, and a string template writes a null host as the text "null" in
     * buildUrl.
     */
    private var host: String? = null
    /**
     * Keyed by name concatenated with id, so stopTrace must receive the same pair that startTrace
     * received.
     */
    private val traces: ConcurrentHashMap<String, Trace> = ConcurrentHashMap()
    private val httpMetrics: ConcurrentHashMap<String, HttpMetric> = ConcurrentHashMap()
    private var enabled = true

    internal var listener: MeetingStats? = null

    /**
     * The same request and method always give the same string, which is how stopHttpMetric finds
     * the metric that startHttpMetric stored.
     */
    private fun buildUrl(request: String, method: String): String {
        return "https://socket.io/$host/$request/$method"
    }

    /**
     * The local log line is written even when disabled, and only the Crashlytics breadcrumb is
     * gated.
     */
    fun logError(msg: String, e: Throwable?) {
        logger.info(msg, e)
        if (!enabled) return
        crashlytics?.log("$msg, error=$e")
    }

    @SuppressLint("MissingPermission")
    fun init(appContext: Context) {
        if (!enabled) return
        firebaseAnalytics = FirebaseAnalytics.getInstance(appContext)
        crashlytics = FirebaseCrashlytics.getInstance()
    }

    /**
     * Runs the lambda with a fresh Bundle as receiver, so logEventWith("e") { putString("k", "v")
     * } logs a bundle that holds k=v.
     */
    fun logEventWith(event: String, data: Bundle.() -> Unit) {
        if (!enabled) return
        val bundle = Bundle()
        data(bundle)
        logEvent(event, bundle)
    }

    fun logEvent(event: String, bundle: Bundle) {
        if (!enabled) return
        logger.info("Analytics event: $event, $bundle")
        Tracker.logEvent(event, bundle)
        firebaseAnalytics?.apply {
            // Only these three names are also sent to Firebase, under shorter names, and any other
            // event goes only to the logger and Tracker.
            when (event) {
                "Mobile App - Connected to Meeting" -> logEvent("meeting_connect", bundle)
                "Mobile App - Reconnected to Meeting" -> logEvent("meeting_reconnect", bundle)
                "Mobile App - Meeting Statistic" -> logEvent("meeting_stats", bundle)
            }
        }
    }

    fun setCrashKey(key: String, value: Any) {
        logger.info("Analytics key: $key = $value")
        if (!enabled) return
        crashlytics?.apply {
            // setCustomKey has one overload per type, so the smart cast picks one. A value of any
            // other type, such as a List, is dropped without error.
            when (value) {
                is String -> setCustomKey(key, value)
                is Boolean -> setCustomKey(key, value)
                is Int -> setCustomKey(key, value)
                is Long -> setCustomKey(key, value)
                is Float -> setCustomKey(key, value)
                is Double -> setCustomKey(key, value)
            }
        }
    }

    fun setServerUrl(url: String) {
        // only the part after the scheme is kept
        host = if (url.contains("://")) url.substring(url.indexOf("://") + 3) else url
    }

    fun startTrace(name: String, id: String) {
        if (!enabled) return
        // A second start with the same name and id is ignored while the first trace is still
        // stored.
        val key = name + id
        if (!traces.containsKey(key)) {
            traces[key] = FirebasePerformance.getInstance().newTrace(name).apply { start() }
        }
    }

    fun stopTrace(
        name: String,
        id: String = "",
        attributes: Map<String, String>? = null,
    ) {
        // There is no enabled check here. Because the entry is removed first, a repeated stop or
        // an unknown key does nothing. The default id "" matches a trace that was started with id
        // "".
        traces.remove(name + id)?.apply {
            attributes?.forEach { (k, v) -> putAttribute(k, v) }
            this.stop()
        }
    }

    fun stopTraceWithResult(name: String, id: String, isSuccessful: Boolean) {
        // For example, true adds the attribute result=succeeded before the trace is stopped.
        stopTrace(name, id, mapOf("result" to if (isSuccessful) "succeeded" else "failed"))
    }

    fun startHttpMetric(request: String, message: String, data: Any?) {
        if (!enabled) return
        val url = buildUrl(request, message)
        // A null data argument is recorded as GET, and any other value as POST.
        val metricMethod = if (data == null) "GET" else "POST"
        // A second start with the same request and message replaces the stored metric.
        httpMetrics[url] =
            FirebasePerformance.getInstance().newHttpMetric(url, metricMethod)
                .apply { start() }
    }

    fun stopHttpMetric(request: String, message: String, isAcknowledged: Boolean) {
        if (!enabled) return
        val url = buildUrl(request, message)
        httpMetrics.remove(url)?.apply {
            // A request that was not acknowledged is recorded with response code 504.
            setHttpResponseCode(if (isAcknowledged) 200 else 504)
            this.stop()
        }
    }
}
