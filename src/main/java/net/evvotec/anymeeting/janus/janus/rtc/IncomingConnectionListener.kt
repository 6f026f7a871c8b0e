/*
 * Passes subscriber connection events to the owning client. Readiness and every state change
 * schedule a configuration update. State changes also update restart timers and notify the
 * analytics listener.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import app.call.RtcPeerConnection
import app.call.SubscriberRtcPeerConnection
import meeting.error2.PeerConnectionException
import app.meeting.rtc.MeetingAnalytics
import app.janus.model.AudioStatus
import app.janus.model.ConnectionState

/**
 * Listener for incoming [SubscriberRtcPeerConnection] callback to update client state
 */
internal class IncomingConnectionListener(
    private val owner: RtcConnectionClientE2EE,
    private val connection: SubscriberRtcPeerConnection
) : RtcPeerConnection.AttachListener {

    override fun onReady() {
        owner.scheduleConfigUpdate()
    }

    override fun onStateChanged(
        state: ConnectionState,
        audioStatus: AudioStatus,
        exception: PeerConnectionException?
    ) {
        owner.scheduleConfigUpdate()
        // The error type is null when the state change carries no exception.
        owner.updateRestartTimersForState(connection, state, exception?.type)
        // The safe call skips analytics when no listener is registered.
        MeetingAnalytics.listener?.onSubscriberStateChanged(
            connection.attendeeId, state, exception
        )
    }
}
