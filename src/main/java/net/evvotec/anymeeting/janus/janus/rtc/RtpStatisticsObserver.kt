/*
 * Polls a PeerConnection's stats every 3 seconds and turns the bytes received on inbound video
 * into a kbps rate. It reports that rate each time and reports a sending change only when the rate
 * crosses between zero and positive. start resets state, keeps the connection weakly and runs a
 * CoroutineTimer whose ticks request stats with this observer as the callback. onStatsDelivered
 * compares each sample with the previous one. stop, or a connection that has been collected,
 * clears all state.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import java.lang.ref.WeakReference
import java.math.BigInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.plus
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import app.meeting.rtc.CoroutineTimer

class RtpStatisticsObserver(
    private val callback: RtpStatisticsListener
) : RTCStatsCollectorCallback {

    /**
     * Held weakly so the observer does not keep the connection alive; once it is gone, the next
     * tick calls stop.
     */
    private var peerConnectionRef = WeakReference<PeerConnection>(null)
    private var statsTimer: CoroutineTimer? = null
    /**
     * The time and byte baselines for the first rate; clearState resets both.
     */
    private var prevTimeMillis = System.currentTimeMillis()
    private var prevBytes = BigInteger.ZERO
    private var isSending = false

    private fun clearState() {
        statsTimer?.stop()
        peerConnectionRef.clear()
        isSending = false
        prevTimeMillis = System.currentTimeMillis()
        prevBytes = BigInteger.ZERO
    }

    suspend fun start(peerConnection: PeerConnection): RtpStatisticsObserver =
        coroutineScope {
            clearState()
            peerConnectionRef = WeakReference(peerConnection)
            // The timer runs under a job of its own, so start returns at once instead of waiting
            // for the polling, which stop ends.
            CoroutineTimer(this + Job(), STATS_INTERVAL_MILLIS, true).apply {
                start {
                    // Ticks do nothing while the listener reports itself inactive, but the timer
                    // keeps running.
                    if (callback.isActive()) {
                        peerConnectionRef.get()?.getStats(this@RtpStatisticsObserver)
                            ?: this@RtpStatisticsObserver.stop()
                    }
                }
                statsTimer = this
            }
            this@RtpStatisticsObserver
        }

    fun stop() {
        clearState()
    }

    override fun onStatsDelivered(report: RTCStatsReport?) {
        // Takes the first inbound-rtp entry whose mediaType is video.
        val videoInboundStats = report?.statsMap?.values?.firstOrNull { stats ->
            stats.type == "inbound-rtp" && stats.members?.get("mediaType") == "video"
        }
        // A missing entry counts as zero bytes, giving a zero or negative rate that reads as not
        // sending.
        val bytes = videoInboundStats?.members?.get("bytesReceived") as? BigInteger ?: BigInteger.ZERO
        val time = System.currentTimeMillis()
        // Bytes times 8 over milliseconds is kilobits per second. Example: 375,000 bytes in 3,000
        // ms gives 3,000,000 / 3,000 = 1,000 kbps.
        val kbps = ((bytes - prevBytes).toLong() * 8 / (time - prevTimeMillis).toDouble()).roundToInt()
        val sending = kbps > 0
        callback.onBitrateUpdated(kbps.toDouble())
        // Only transitions are reported, not every sample.
        if (isSending != sending) {
            callback.onSendingChanged(sending)
        }
        prevBytes = bytes
        prevTimeMillis = time
        isSending = sending
    }

    /**
     * isActive gates the stats requests; the other two methods receive the computed results.
     */
    interface RtpStatisticsListener {
        fun onSendingChanged(isSending: Boolean)

        fun onBitrateUpdated(kbps: Double)

        fun isActive(): Boolean
    }

    companion object {
        private const val STATS_INTERVAL_MILLIS = 3000L
    }

}
