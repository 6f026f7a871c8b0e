/*
 * Immutable bundle of what is needed to join a meeting over Janus: servers, identities, room pin,
 * WebRTC ICE servers and video codec. attendeeLoginId and salt are the only nullable values.
 */
package app.meeting.model

import app.video.codec.CodecType
import org.webrtc.PeerConnection

data class JanusConnectionInfo(
        val userName: String,
        val displayName: String,
        val janusServer: String,
        val sipServer: String,
        val callee: String,
        val conferenceUserId: Long,
        val attendeeId: Long,
        val attendeeLoginId: Long?,
        val videoRoomPin: String,
        val iceServers: List<PeerConnection.IceServer>,
        val videoCodec: CodecType,
        val meetingCode: String,
        val salt: String?,
        val host: Boolean
)
