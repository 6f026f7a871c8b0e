/*
 * A coroutine exception handler for the meeting connection's scope: it logs any uncaught failure
 * and tears the meeting down. It sits in the context under the key passed in.
 */
package app.janus.events

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Exception handler of a meeting's scope: a failure in any of its coroutines is logged and the
 * meeting is disconnected without a clean logout. The failed scope is cancelled, so the
 * disconnect runs in a new main-thread coroutine.
 */
internal class JanusClient(
    key: CoroutineContext.Key<*>,
    private val connection: MeetingServerConnection
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        connection.logger.error("Meeting connection failed", exception)
        // The new scope has no parent, so nothing cancels this disconnect along with the failed
        // meeting scope.
        CoroutineScope(Dispatchers.Main).launch { connection.doDisconnectMeeting(false) }
    }
}
