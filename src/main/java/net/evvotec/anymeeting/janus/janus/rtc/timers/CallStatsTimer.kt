/*
 * Polls WebRTC stats for the peer connections a subclass supplies, on a repeating coroutine timer,
 * and passes each mapped snapshot to the subclass. On each tick it gathers one report per
 * connection and gives them to the mapper along with the previous round's reports. It then keeps
 * this round for the next tick. Construction and lifecycle resume start the polling; pause stops
 * it.
 */
package net.evvotec.anymeeting.janus.janus.rtc.timers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.call.RtcPeerConnection
import app.call.getStats
import app.janus.RtcStatsMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.RTCStatsReport
import app.meeting.rtc.CoroutineTimer
import app.stats.MediaStats

abstract class CallStatsTimer(
    parentScope: CoroutineScope,
    private val mapper: RtcStatsMapper
) : LifecycleObserver {

    private val coroutineTimer = CoroutineTimer(parentScope, 1000L, true, "CallStatsTimer")

    /**
     * Reports from the last completed round, keyed by connection. This is replaced only after the
     * callback returns without throwing.
     */
    private var previousStats = emptyMap<RtcPeerConnection, RTCStatsReport>()

    init {
        onConnected()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onConnected() {
        coroutineTimer.start {
            try {
                // Connections whose stats don't arrive in time are left out of this round
                val map = mutableMapOf<RtcPeerConnection, RTCStatsReport>()
                getConnectionsList().forEach {
                    // A connection that passes the 5000 ms limit yields null here instead of an
                    // exception, so it cannot end the whole round.
                    val report = withTimeoutOrNull(5000L) {
                        it.getStats()
                    }
                    if (report != null) {
                        map[it] = report
                    }
                }
                val stats = mapper.buildSnapshot(map, previousStats, 10000L)
                onMediaStatsUpdated(stats)
                previousStats = map
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Any other failure stops polling until the next ON_RESUME calls onConnected
                // again.
                coroutineTimer.stop()
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onDisconnected() {
        coroutineTimer.stop()
        // Cleared so the first round after a resume gets an empty previous map.
        previousStats = emptyMap()
    }

    abstract fun getConnectionsList(): List<RtcPeerConnection>
    abstract fun onMediaStatsUpdated(stats: MediaStats)
}
