/*
 * Single callback; the error is nullable, so state changes without a failure pass null.
 */
package app.rtc.connection

import app.janus.model.ConnectionState
import meeting.error2.PeerConnectionException

/**
 * Hears the state of the annotation data-channel connection, with the error that ended it.
 */
interface AnnotationStateListener {
    fun onStateChanged(state: ConnectionState, error: PeerConnectionException?)
}
