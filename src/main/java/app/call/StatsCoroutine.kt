/*
 * Turns the PeerConnection's callback stats query into a suspend call that resumes with null when
 * not connected or without a peerConnection.
 */
package app.call

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.RTCStatsReport

suspend fun RtcPeerConnection.getStats(): RTCStatsReport? = suspendCancellableCoroutine { continuation ->
    if (this.state.isConnected()) {
        peerConnection?.getStats(StatsObserver(continuation)) ?: continuation.resume(null)
    } else {
        continuation.resume(null)
    }
}
