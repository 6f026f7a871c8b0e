/*
 * Handles configure-room replies for a publisher connection: an answer JSEP goes to the owner, an
 * error puts the owner into the ERROR state, and anything else is left unhandled.
 */
package app.call

import app.janus.model.ConnectionState
import app.video.ResultConfigureRoom
import meeting.error2.PeerConnectionException

// Lambda helper for configure room callback
internal class ConfigureRoomCallback(private val owner: PublisherRtcPeerConnection) : Function3<janus.response.ResultData<ResultConfigureRoom>?, ResultConfigureRoom?, Exception?, Boolean> {
    override fun invoke(data: janus.response.ResultData<ResultConfigureRoom>?, room: ResultConfigureRoom?, error: Exception?): Boolean {
        if (data?.result == "ack") return false
        // The answer check runs before the error check, so a reply that carries an answer goes to
        // handleAnswer even if it also reports an error.
        if (data?.jsep?.type == "answer") {
            owner.handleAnswer(data.jsep)
            return true
        }
        if (data?.hasError() == true || error != null) {
            owner.setState(
                ConnectionState.ERROR,
                PeerConnectionException(PeerConnectionException.PeerErrorType.CONFIGURE_ROOM_FAILED, cause = error)
            )
            return true
        }
        // A non-ack reply with neither an answer nor an error returns false.
        return false
    }
}
