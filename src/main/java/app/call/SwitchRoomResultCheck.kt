/*
 * Judges each reply to a switch-room request and resumes the continuation on every path that
 * returns true: with false on failure, with true on success. An "ack" leaves it pending.
 */
package app.call

import app.janus.model.ConnectionState
import janus.response.ResultData
import app.meeting.rtc.OnceContinuation
import app.video.ResultSwitchRoom
import meeting.error2.PeerConnectionException

class SwitchRoomResultCheck(
    private val owner: RtcPeerConnection,
    private val callback: OnceContinuation<Boolean>
) : (ResultData<ResultSwitchRoom>?, ResultSwitchRoom?, Exception?) -> Boolean {

    override fun invoke(
        responseData: ResultData<ResultSwitchRoom>?,
        resultSwitchRoom: ResultSwitchRoom?,
        ex: Exception?
    ): Boolean {
        if (ex != null || resultSwitchRoom?.errorCode != null) {

            // The ERROR state is set before the continuation resumes, so a resumed caller already
            // sees the failure.
            owner.setState(
                ConnectionState.ERROR,
                PeerConnectionException(
                    PeerConnectionException.PeerErrorType.SWITCH_ROOM_FAILED,
                    "Response: $responseData",
                    ex
                )
            )
            callback.resume(false)
            return true
        } else if (responseData?.result == "ack") {
            // An interim reply; the continuation stays unresumed until a later reply.
            return false
        }
        // A null reply with no exception or error code also counts as success.
        callback.resume(true)
        return true
    }
}
