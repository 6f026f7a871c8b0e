/*
 * Turns the reply to a subscriber's configure request into a Boolean for the suspended connect
 * call. An exception or a non-null errorCode moves the owner to ERROR with CONFIGURE_ROOM_FAILED
 * and the response text, then resumes with false; any other reply that is not an 'ack' resumes
 * with true.
 */
package app.call

import app.janus.model.ConnectionState
import app.meeting.rtc.OnceContinuation
import app.video.ResultConfigureRoom
import janus.response.ResultData
import meeting.error2.PeerConnectionException
import meeting.error2.PeerConnectionException.PeerErrorType

internal class ConfigureRoomCallback2(
    private val owner: SubscriberRtcPeerConnection,
    private val configureDone: OnceContinuation<Boolean>
) : Function3<ResultData<ResultConfigureRoom>?, ResultConfigureRoom?, Exception?, Boolean> {

    override fun invoke(
        resultData: ResultData<ResultConfigureRoom>?,
        resultConfigureRoom: ResultConfigureRoom?,
        error: Exception?
    ): Boolean {
        if (error != null || resultConfigureRoom?.errorCode != null) {
            owner.setState(
                ConnectionState.ERROR,
                PeerConnectionException(
                    PeerErrorType.CONFIGURE_ROOM_FAILED,
                    "Response: $resultData",
                    error
                )
            )
            configureDone.resume(false)
            return true
        }
        // An 'ack' returns false without resuming configureDone, so the waiting coroutine stays
        // suspended; every other path resumes it and returns true.
        if (resultData?.result == "ack") {
            return false
        }
        configureDone.resume(true)
        return true
    }
}
