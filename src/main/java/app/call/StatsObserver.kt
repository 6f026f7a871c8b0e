/*
 * Bridges WebRTC's stats callback to a suspended coroutine: the continuation passed in is resumed
 * with the delivered report. Each observer serves one getStats call, since a continuation may be
 * resumed only once.
 */
package app.call

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/** Hands the report of one [org.webrtc.PeerConnection.getStats] call to the waiting coroutine. */
internal class StatsObserver(
    private val continuation: Continuation<RTCStatsReport?>
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        continuation.resume(report)
    }
}
