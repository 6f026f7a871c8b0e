package app.janus.model

import app.meeting.model.JanusConnectionInfo
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

/**
 * What the peer connections of one Janus session share: the client's random id, the plugin
 * (opaque) name its handles are tagged with, the session id, the meeting's connection info and
 * the WebRTC factory and configuration they are built from.
 */
class PeerConfiguration(
    val id: String,
    val pluginName: String,
    val sessionId: Long,
    val connectionInfo: JanusConnectionInfo,
    val factory: PeerConnectionFactory,
    val rtcConfiguration: PeerConnection.RTCConfiguration,
)
