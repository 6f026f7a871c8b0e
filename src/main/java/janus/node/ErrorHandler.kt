/*
 * Passes the received recording state, which may be null, to the connection's listener, when one
 * is set.
 */
package janus.node

import app.meeting.model.RecordingState

class ErrorHandler(
    private val connection: NodeServerConnection,
) : (RecordingState?, Throwable?) -> Unit {

    override fun invoke(it: RecordingState?, error: Throwable?) {
        connection.listener?.onRecordingStatusChanged(it)
    }
}
