/*
 * Single callback, called with the new CallState on each socket change.
 */
package app.meeting.rtc

import app.meeting2.CallState

/**
 * Hears the state changes of a signalling socket (Janus WebSocket, node Socket.IO).
 */
interface ConnectionObserver {
    fun onSocketStateChanged(state: CallState)
}
