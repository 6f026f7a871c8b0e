package app.meeting.rtc

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * works like a [Continuation], ensures that [resume] and [resumeWithException] can be called only once
 */
class OnceContinuation<T>(private val continuation: Continuation<in T>) {

    /**
     * Later calls after the first resume are ignored; the flag is not synchronized, so calls must
     * come from one thread.
     */
    private var resumed = false

    fun resume(value: T) {
        if (!resumed) {
            resumed = true
            continuation.resume(value)
        }
    }

    fun resumeWithException(error: Throwable) {
        if (!resumed) {
            resumed = true
            continuation.resumeWithException(error)
        }
    }
}
