/*
 * Tests one RTCStats entry and can be passed anywhere a (RTCStats) -> Boolean function is
 * accepted.
 */
package app.janus

import org.webrtc.RTCStats
import kotlin.jvm.internal.Lambda

internal class VideoOutboundRtpFilter(val mapper: RtcStatsMapper) : Lambda<Boolean>(1), Function1<RTCStats, Boolean> {
    override fun invoke(stats: RTCStats): Boolean {
        // True only when both checks pass; isOutboundRtp runs only if isVideoKind returned true.
        return mapper.isVideoKind(stats) && mapper.isOutboundRtp(stats)
    }
}
