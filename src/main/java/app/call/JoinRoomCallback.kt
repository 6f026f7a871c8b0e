/*
 * Resolves a join-room request for a publisher. A joined event resumes the continuation with the
 * publisher id. Every other non-ack reply resumes it with null and puts the owner into the ERROR
 * state.
 */
package app.call

import app.meeting.model.KickVideoRoomInfo
import app.meeting.rtc.OnceContinuation
import app.janus.model.ConnectionState
import app.video.ResultJoinRoom
import meeting.error2.PeerConnectionException

// Lambda helper for join room callback
internal class JoinRoomCallback(private val result: OnceContinuation<Long?>, private val owner: PublisherRtcPeerConnection) : Function3<janus.response.ResultData<ResultJoinRoom>?, ResultJoinRoom?, Exception?, Boolean> {
    override fun invoke(data: janus.response.ResultData<ResultJoinRoom>?, room: ResultJoinRoom?, error: Exception?): Boolean {
        val errorType = PeerConnectionException.PeerErrorType.JOIN_ROOM_FAILED

        if (data?.result == "ack") return false

        if (room?.event == "joined") {
            result.resume(room?.publisherId)
            return true
        }

        // 436: removed from the video room
        if (room?.errorCode == 436) {
            // Only this error code sends kick-from-videoroom to the owner's callback, and its
            // error message carries the room's reason instead of the whole reply.
            owner.callback.sendMessage("kick-from-videoroom", KickVideoRoomInfo())
            result.resume(null)
            owner.setState(ConnectionState.ERROR, PeerConnectionException(errorType, "Response: ${room?.reason}", error))
            return true
        }

        // Any other reply, including one with a null room, fails with the whole reply data in the
        // message; the continuation is resumed before the state changes.
        result.resume(null)
        owner.setState(ConnectionState.ERROR, PeerConnectionException(errorType, "Response: $data", error))
        return true
    }
}
