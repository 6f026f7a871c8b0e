/*
 * Forwards each recording state unchanged to the listener. With no listener attached, the update
 * is dropped.
 */
package janus.node

import app.meeting.model.RecordingState

// Recording state.
internal class MediaEventHandler(
    private val meeting: NodeServerConnection,
) : (RecordingState) -> Unit {
    override fun invoke(recordingState: RecordingState) {
        meeting.listener?.onRecordingStatusChanged(recordingState)
    }
}
