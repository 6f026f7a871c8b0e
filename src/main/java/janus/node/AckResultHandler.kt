/*
 * Resumes the continuation with true when the ack callback gets no error, otherwise false.
 */
package janus.node

import app.meeting.rtc.OnceContinuation

class AckResultHandler(
    private val continuation: OnceContinuation<Boolean>,
) : (Any?, Throwable?) -> Unit {

    override fun invoke(result: Any?, e: Throwable?) {
        continuation.resume(e == null)
    }
}
