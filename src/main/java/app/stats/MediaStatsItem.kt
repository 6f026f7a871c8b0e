/*
 * A first sample has no previousReport, so only values from the current report are available.
 */
package app.stats

import org.webrtc.RTCStatsReport

/**
 * One entry of [MediaStats]: the stats of one stream of one peer, with the reports they were
 * read from (the previous one is null for a first sample).
 */
interface MediaStatsItem {
    val report: RTCStatsReport
    val previousReport: RTCStatsReport?
    val peerId: String
}
