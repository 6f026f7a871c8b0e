/*
 * Waits five minutes after a join request, then reports an unlock timeout to nodeServer.
 */
package app.janus.events

import kotlinx.coroutines.delay

internal class JoinRequestAwaitHandler(private val connection: MeetingServerConnection) {
    suspend operator fun invoke() {
        // If the calling coroutine is cancelled during this wait, no timeout is reported.
        delay(UNLOCK_WAITING)
        connection.nodeServer.onUnlockTimeout()
    }

    companion object {
        /**
         * 5 × 60 × 1000 = 300000 milliseconds.
         */
        private const val UNLOCK_WAITING = 5 * 60L * 1000L
    }
}
