/*
 * Small helpers for signalling code: in-place map filtering, lenient JSON parsing, and a
 * callback-to-suspend bridge with a fixed timeout.
 */
package app.meeting.rtc

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONException
import org.json.JSONObject

private const val SOCKET_TIMEOUT_MILLIS = 10_000L

/** Removes every entry for which [predicate] returns true. */
inline fun <K, V> MutableMap<K, V>.removeEntries(predicate: (K, V) -> Boolean) {
    // Entries are removed through the iterator, because removing from the map while iterating over
    // it in any other way throws ConcurrentModificationException.
    val iterator = entries.iterator()
    while (iterator.hasNext()) {
        val entry = iterator.next()
        if (predicate(entry.key, entry.value)) iterator.remove()
    }
}

/** The text as a JSON object, or null when it is not one. */
fun parseJsonOrNull(json: String): JSONObject? =
    try {
        JSONObject(json)
    } catch (e: JSONException) {
        // JSONObject rejects arrays, bare values and malformed text alike; for example "[1]" gives
        // null.
        null
    }

/**
 * Suspends until [block] resumes the continuation it is given, for at most the socket timeout
 * (10 s); then a TimeoutCancellationException is thrown.
 */
suspend fun <T> suspendCoroutineWithSocketTimeout(block: (OnceContinuation<T>) -> Unit): T =
    withTimeout(SOCKET_TIMEOUT_MILLIS) {
        // Cancellable, so the timeout can end the wait; block receives an OnceContinuation
        // wrapper, not the raw continuation.
        suspendCancellableCoroutine { continuation -> block(OnceContinuation(continuation)) }
    }
