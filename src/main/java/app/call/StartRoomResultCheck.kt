/*
 * Decides, for each reply to a start-room request, whether waiting should end; a failure also
 * moves the owner to ERROR with a START_ROOM_FAILED exception quoting the reply.
 */
package app.call

import app.janus.model.ConnectionState
import janus.response.ResultData
import app.video.ResultVideoEvent
import meeting.error2.PeerConnectionException

class StartRoomResultCheck(
    private val owner: RtcPeerConnection,
) : (ResultData<ResultVideoEvent>?, ResultVideoEvent?, Exception?) -> Boolean {
    // Returns false for an "ack" reply and true once the start result is final or has failed.
    override fun invoke(responseData: ResultData<ResultVideoEvent>?, videoEvent: ResultVideoEvent?, ex: Exception?): Boolean {
        // A thrown exception or an error code in the event counts as failure, even if the reply
        // says "ack".
        if (ex != null || videoEvent?.errorCode != null) {
            owner.setState(
                ConnectionState.ERROR,
                PeerConnectionException(
                    PeerConnectionException.PeerErrorType.START_ROOM_FAILED,
                    "Response: $responseData",
                    ex
                )
            )
            return true
        }
        // A null reply also returns true, since null is not "ack".
        return responseData?.result != "ack"
    }
}
