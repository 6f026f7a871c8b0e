/*
 * Tests one RTCStats entry and can be passed anywhere a (RTCStats) -> Boolean function is
 * accepted.
 */
package app.janus

import org.webrtc.RTCStats
import kotlin.jvm.internal.Lambda

internal class AudioRemoteInboundPredicate(val mapper: RtcStatsMapper) : Lambda<Boolean>(1), Function1<RTCStats, Boolean> {
    override fun invoke(stats: RTCStats): Boolean {
        // Both mapper checks must hold; a false isAudioKind short-circuits, so isRemoteInbound is
        // not called.
        return mapper.isAudioKind(stats) && mapper.isRemoteInbound(stats)
    }
}
