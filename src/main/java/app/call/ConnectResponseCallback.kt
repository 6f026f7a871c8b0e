/*
 * Turns a SIP register reply into one Boolean resumption. An error code or an exception puts the
 * connection into ERROR and resumes false. Any other non-ack reply resumes true.
 */
package app.call

import app.meeting.rtc.OnceContinuation
import app.janus.model.ConnectionState
import janus.response.ResultData
import meeting.error2.PeerConnectionException
import meeting.error2.PeerConnectionException.PeerErrorType
import sip.result.SipCallResult

internal class ConnectResponseCallback(
    private val sipConnection: SipRtcPeerConnection,
    private val resultCallback: OnceContinuation<Boolean>
) : (ResultData<SipCallResult>?, SipCallResult?, java.lang.Exception?) -> Boolean {

    override fun invoke(response: ResultData<SipCallResult>?, result: SipCallResult?, error: java.lang.Exception?): Boolean {
        if (result?.result?.errorCode != null || error != null) {
            sipConnection.setState(
                ConnectionState.ERROR,
                PeerConnectionException(PeerErrorType.SIP_CONNECT_ERROR, "Response: $result", error)
            )
            resultCallback.resume(false)
            return true
        } else if (response?.result != "ack") {
            resultCallback.resume(true)
            return true
        }
        return false
    }
}
