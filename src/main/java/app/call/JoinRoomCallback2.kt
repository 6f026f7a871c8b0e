/*
 * Turns the reply to a subscriber join request into the remote SDP offer that connect needs, or
 * null. Errors move the owner to ERROR with JOIN_ROOM_FAILED. An 'attached' event yields jsep.sdp
 * only when jsep.type is 'offer'. Any other non-ack reply also resumes with null, which makes
 * connect stop before configuring.
 */
package app.call

import app.janus.model.ConnectionState
import app.meeting.rtc.OnceContinuation
import app.video.ResultJoinRoom
import janus.response.ResultData
import meeting.error2.PeerConnectionException
import meeting.error2.PeerConnectionException.PeerErrorType

internal class JoinRoomCallback2(
    private val owner: SubscriberRtcPeerConnection,
    private val joinResult: OnceContinuation<String?>
) : Function3<ResultData<ResultJoinRoom>?, ResultJoinRoom?, Exception?, Boolean> {

    override fun invoke(
        resultData: ResultData<ResultJoinRoom>?,
        resultJoinRoom: ResultJoinRoom?,
        error: Exception?
    ): Boolean {
        if (error != null || resultJoinRoom?.errorCode != null) {
            owner.setState(
                ConnectionState.ERROR,
                PeerConnectionException(
                    PeerErrorType.JOIN_ROOM_FAILED,
                    "Response: $resultData",
                    error
                )
            )
            joinResult.resume(null)
            return true
        }
        // An 'ack' returns false and leaves joinResult pending, so connect keeps waiting for the
        // actual event.
        if (resultData?.result == "ack") {
            return false
        }
        if (resultJoinRoom?.event == "attached") {
            if (resultData?.jsep?.type == "offer") {
                joinResult.resume(resultData.jsep?.sdp)
            } else {
                joinResult.resume(null)
            }
            return true
        }
        joinResult.resume(null)
        return true
    }
}
