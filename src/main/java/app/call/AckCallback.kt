/*
 * Resumes the continuation with the ack's success flag on the first non-ack reply; a missing ack
 * resumes it with false.
 */
package app.call

import app.meeting.rtc.OnceContinuation
import app.video.ResultAck

// Lambda helper for ACK callback
internal class AckCallback(private val result: OnceContinuation<Boolean>) : Function3<janus.response.ResultData<ResultAck>?, ResultAck?, Exception?, Boolean> {
    override fun invoke(data: janus.response.ResultData<ResultAck>?, ack: ResultAck?, error: Exception?): Boolean {
        // An interim ack reply is not treated as handled, so false is returned.
        if (data?.result == "ack") return false
        result.resume(ack?.isSuccess ?: false)
        return true
    }
}
