/*
 * Forwards each mute state unchanged to onMuteStateChanged, if a listener is attached.
 */
package janus.node

import app.meeting.model.MuteState

// Muted state.
internal class MessageHandler(
    private val meeting: NodeServerConnection,
) : (MuteState) -> Unit {
    override fun invoke(muteState: MuteState) {
        meeting.listener?.onMuteStateChanged(muteState)
    }
}
