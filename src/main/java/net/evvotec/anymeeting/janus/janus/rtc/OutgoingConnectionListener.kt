/*
 * Passes publisher connection events to the owner's connectionChangeListener. Readiness and each
 * state change report a peer state built from the connection at call time. State changes first
 * update the restart timers and report the state together with whether audio is enabled.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import app.call.PublisherRtcPeerConnection
import app.call.RtcPeerConnection
import meeting.error2.PeerConnectionException
import app.janus.model.AudioStatus
import app.janus.model.ConnectionState

/**
 * Listener for outgoing [PublisherRtcPeerConnection] callback to update client state
 */
internal class OutgoingConnectionListener(
    private val owner: RtcConnectionClientE2EE,
    private val connection: PublisherRtcPeerConnection
) : RtcPeerConnection.AttachListener {

    override fun onReady() {
        owner.connectionChangeListener.onRemoteTrackRemoved(connection.createPeerState())
    }

    override fun onStateChanged(
        state: ConnectionState,
        audioStatus: AudioStatus,
        exception: PeerConnectionException?
    ) {
        owner.updateRestartTimersForState(connection, state, exception?.type)
        // The audio flag is read from the connection when the event arrives, not taken from the
        // callback's audioStatus.
        owner.connectionChangeListener.onTrackMuteChanged(state, connection.audioState.isEnabled)
        owner.connectionChangeListener.onRemoteTrackRemoved(connection.createPeerState())
    }
}
