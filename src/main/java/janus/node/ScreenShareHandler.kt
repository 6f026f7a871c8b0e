/*
 * Passes the value field of each SendVideoToFs update straight to onVideoPolicyChanged.
 */
package janus.node

import app.meeting.model.SendVideoToFs

// Video policy change.
internal class ScreenShareHandler(
    private val meeting: NodeServerConnection,
) : (SendVideoToFs) -> Unit {
    override fun invoke(it: SendVideoToFs) {
        meeting.listener?.onVideoPolicyChanged(it.value)
    }
}
