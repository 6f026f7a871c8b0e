/*
 * Exposes a report's stats values as a plain Iterator for code that steps through them one at a
 * time.
 */
package app.janus

import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

/**
 * Walks the entries of a stats report, in the report's own order.
 */
internal object RtcStatsIterator {
    fun iterate(report: RTCStatsReport): Iterator<RTCStats> = report.statsMap.values.iterator()
}
