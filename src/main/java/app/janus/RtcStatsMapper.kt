/*
 * Turns per-connection WebRTC stats reports into one MediaStats snapshot. buildSnapshot walks each
 * connection's current report and picks the first RTP entry of the kind that connection type
 * handles: SIP gives audio in and out, publisher gives video out, subscriber gives video in. It
 * fills one media item from that entry and from the matching track, codec and remote-inbound
 * entries. Rates and loss percentages are deltas against the same connection's previous report, so
 * callers must keep the last report per connection and pass it back. The typed getters fall back
 * to defaults when a member is missing or holds another type.
 */
package app.janus

import app.call.PublisherRtcPeerConnection
import app.call.RtcPeerConnection
import app.call.SipRtcPeerConnection
import app.call.SubscriberRtcPeerConnection
import app.stats.MediaStats
import app.stats.MediaStatsAudioIn
import app.stats.MediaStatsAudioOut
import app.stats.MediaStatsItem
import app.stats.MediaStatsVideoIn
import app.stats.MediaStatsVideoOut
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import java.math.BigInteger
import kotlin.math.roundToInt

/**
 * Holds no fields, so every result depends only on the reports and uptime passed in, and one
 * instance can serve every poll.
 */
class RtcStatsMapper {
    /**
     * Gives kilobits per second for the entries that pass filter. Example: matching bytes total
     * 250,000 now and 125,000 before, with timestamps 1,000,000 µs apart, gives 125,000 × 8 / 1000
     * = 1000.
     */
    private fun calculateBitrate(
        current: RTCStatsReport,
        previous: RTCStatsReport?,
        bytesKey: String,
        filter: (RTCStats) -> Boolean
    ): Int {
        // Without an earlier report there is no interval to divide by, so the first poll of a
        // connection reports a bitrate of 0.
        if (previous == null) {
            return 0
        }

        val rtcStatsOfCurrentType = mutableListOf<RTCStats>()
        current.statsMap.values.forEach { item ->
            if (filter(item)) {
                rtcStatsOfCurrentType.add(item)
            }
        }
        // Adds the counter of every matching entry, not just the first, so several streams of one
        // kind count toward a single rate. BigInteger keeps the running total from overflowing.
        var bytesAccumulated = BigInteger.ZERO
        rtcStatsOfCurrentType.forEach { item ->
            bytesAccumulated = bytesAccumulated.add(getBigInteger(item.members, bytesKey))
        }

        val rtcStatsOfPreviousType = mutableListOf<RTCStats>()
        previous.statsMap.values.forEach { item ->
            if (filter(item)) {
                rtcStatsOfPreviousType.add(item)
            }
        }
        var bytesStored = BigInteger.ZERO
        rtcStatsOfPreviousType.forEach { item ->
            bytesStored = bytesStored.add(getBigInteger(item.members, bytesKey))
        }

        val byteDelta = bytesAccumulated.subtract(bytesStored)
        // Report timestamps are in microseconds, so dividing by 1000 gives the interval in
        // milliseconds that the bit count is divided by.
        val timeDeltaInMs = ((current.getTimestampUs() - previous.getTimestampUs()) / 1000).toDouble()
        // bits per millisecond, which equals kilobits per second
        return ((byteDelta.toDouble() * 8) / timeDeltaInMs).roundToInt()
    }

    /**
     * Follows the entry's codecId to the codec entry with that id and strips the media prefix from
     * its mimeType, so "audio/opus" becomes "opus". The result is empty when there is no codecId,
     * and also when no codec entry matches, because mimeType then defaults to "".
     */
    private fun getCodecName(current: RTCStatsReport, rtcStats: RTCStats): String {
        val currentCodec = getString(rtcStats.members, "codecId", "")
        if (currentCodec.isNotEmpty()) {
            val codecStat: RTCStats? = RtcStatsIterator.iterate(current)
                .asSequence()
                .firstOrNull { iter -> iter.id == currentCodec }
            val mimeType = getString(codecStat?.members, "mimeType", "")
            return mimeType.replace("audio/", "").replace("video/", "")
        }
        return ""
    }

    internal fun isAudioKind(rtcStats: RTCStats): Boolean {
        // Entries without a "kind" member match neither this nor isVideoKind, so they are skipped
        // by every kind-based filter.
        return rtcStats.members["kind"] == "audio"
    }

    internal fun isInboundRtp(rtcStats: RTCStats): Boolean {
        return rtcStats.type == "inbound-rtp"
    }

    internal fun isOutboundRtp(rtcStats: RTCStats): Boolean {
        return rtcStats.type == "outbound-rtp"
    }

    internal fun isRemoteInbound(rtcStats: RTCStats): Boolean {
        return rtcStats.type == "remote-inbound-rtp"
    }

    private fun isLiveTrack(rtcStats: RTCStats): Boolean {
        // A track entry with no "ended" member counts as live, because only an explicit true
        // excludes it.
        return rtcStats.type == "track" && rtcStats.members["ended"] != true
    }

    internal fun isVideoKind(rtcStats: RTCStats): Boolean {
        return rtcStats.members["kind"] == "video"
    }

    /**
     * Reads a BigInteger member first, then a Long, and otherwise gives 0. A value stored under
     * the key as an Int or Double therefore also reads as 0.
     */
    private fun getBigInteger(map: Map<String, Any>?, key: String): BigInteger {
        val bigInteger: BigInteger? = map?.get(key) as? BigInteger
        return bigInteger ?: BigInteger.valueOf(getLong(map, key))
    }

    private fun getDouble(map: Map<String, Any>?, key: String, defaultV: Double): Double {
        return (map?.get(key) as? Double) ?: defaultV
    }

    /**
     * Only a boxed Int matches. A Long stored under the key gives the default, and so does a
     * missing map.
     */
    private fun getInt(map: Map<String, Any>?, key: String, defaultV: Int = 0): Int {
        return (map?.get(key) as? Int) ?: defaultV
    }

    private fun getLong(map: Map<String, Any>?, key: String, defaultV: Long = 0L): Long {
        return (map?.get(key) as? Long) ?: defaultV
    }

    private fun getString(map: Map<String, Any>?, key: String, defaultV: String): String {
        return (map?.get(key) as? String) ?: defaultV
    }

    /**
     * Combines every entry that passes filter into a map with the keys fractionLost, packetsLost,
     * rttDelay, rttDelayAvg and, for video, simulcastFlag. Numeric values are stored as Int so
     * that callers can read them with getInt.
     */
    private fun summarizeReceiverStats(
        current: RTCStatsReport,
        filter: (RTCStats) -> Boolean
    ): Map<String, Any> {
        val data = mutableMapOf<String, Any>()

        val remoteInbounds = mutableListOf<RTCStats>()
        current.statsMap.values.forEach { item ->
            if (filter(item)) {
                remoteInbounds.add(item)
            }
        }

        val firstRemote = remoteInbounds.firstOrNull()
        // The flag is written only when the first match is video, and it is true when more than
        // one entry matched. Audio summaries carry no flag at all.
        if (firstRemote != null && isVideoKind(firstRemote)) {
            data["simulcastFlag"] = remoteInbounds.size > 1
        }

        val fractionLost = remoteInbounds.map { stat -> getDouble(stat.members, "fractionLost", 0.0) }
        // Per-entry fractions are summed and then truncated. For example, 0.4 and 0.8 give 1.2,
        // which is stored as 1.
        val fractionLostPercent = fractionLost.sum()
        data["fractionLost"] = fractionLostPercent.toInt()

        val packetsLost = remoteInbounds.map { stat -> getInt(stat.members, "packetsLost") }
            .sum()
        data["packetsLost"] = packetsLost

        // Each roundTripTime is multiplied by 500 and truncated before summing, so 0.05 becomes
        // 25. With two entries, their values are added together.
        val rtt = remoteInbounds.map { stat ->
            (getDouble(stat.members, "roundTripTime", 0.0) * 500).toInt()
        }
        data["rttDelay"] = rtt.sum()

        // Divides each entry's scaled totalRoundTripTime by its measurement count, which defaults
        // to 1.0 when missing. Example: 2.0 × 500 / 40 = 25. Per-entry results are then summed.
        val rttAvg = remoteInbounds.map { stat ->
            (
                (
                    (getDouble(stat.members, "totalRoundTripTime", 0.0) * 500) /
                        getDouble(stat.members, "roundTripTimeMeasurements", 1.0)
                    )
                ).toInt()
        }
        data["rttDelayAvg"] = rttAvg.sum()
        return data
    }

    /**
     * Builds one snapshot. previousStats must be keyed by the same connection objects as statsMap,
     * or every delta is taken against nothing.
     */
    fun buildSnapshot(
        statsMap: MutableMap<RtcPeerConnection, RTCStatsReport>,
        previousStats: Map<RtcPeerConnection, RTCStatsReport>,
        uptime: Long
    ): MediaStats {
        val stats = mutableListOf<MediaStatsItem>()
        // Each connection adds at most one item. Connections are checked as SIP, then publisher,
        // then subscriber, and any other type adds nothing.
        statsMap.forEach { (pc, current) ->
            val previous = previousStats[pc]
            val statsItems = mutableListOf<MediaStatsItem>()
            if (pc is SipRtcPeerConnection) {
                val id = pc.peerId
                // Takes the first inbound audio entry in iteration order. If there is none, this
                // connection contributes no audio-in item.
                val audioIn = RtcStatsIterator.iterate(current)
                    .asSequence()
                    .firstOrNull { rtcStats ->
                        this.isAudioKind(rtcStats) && this.isInboundRtp(rtcStats)
                    }
                val rtcAudioIn = audioIn?.let { afterRtcStats ->
                    val audioInTrack = RtcStatsIterator.iterate(current)
                        .asSequence()
                        .firstOrNull { stats ->
                            this.isAudioKind(stats) && this.isLiveTrack(stats)
                        }
                    // Gives the average jitter-buffer delay in milliseconds per emitted sample.
                    // Example: a delay of 12.0 s becomes 12000, and 12000 / 600 emitted = 20. The
                    // divide is integer, and it is skipped with 0 when nothing was emitted.
                    val jitterBufferEmittedCount = getBigInteger(audioInTrack?.members, "jitterBufferEmittedCount")
                    val jitterBufferDelay = BigInteger.valueOf(
                        (getDouble(audioInTrack?.members, "jitterBufferDelay", 0.0) * 1000).toInt().toLong()
                    )
                    val jitterBuffer = if (jitterBufferEmittedCount > BigInteger.ZERO) {
                        jitterBufferDelay.divide(jitterBufferEmittedCount).toInt()
                    } else {
                        0
                    }
                    // The bitrate covers all inbound audio entries, while the counters below come
                    // only from the first one.
                    val bitrate = this.calculateBitrate(current, previous, "bytesReceived", audioTypeInbound@{ stats ->
                        if (!this.isAudioKind(stats) || !this.isInboundRtp(stats)) {
                            return@audioTypeInbound false
                        }
                        return@audioTypeInbound true
                    })
                    val audioCodec = this.getCodecName(current, afterRtcStats)
                    val packets = this.getLong(afterRtcStats.members, "packetsReceived")
                    val bytes = this.getBigInteger(afterRtcStats.members, "bytesReceived")
                    val packetsLost = this.getInt(afterRtcStats.members, "packetsLost")
                    val jitter = this.getDouble(afterRtcStats.members, "jitter", 0.0)
                    MediaStatsAudioIn(
                        audioCodec,
                        packets,
                        bitrate,
                        bytes,
                        packetsLost,
                        jitter,
                        jitterBuffer,
                        "audio",
                        "inbound",
                        current,
                        previous,
                        id
                    )
                }
                if (rtcAudioIn != null) {
                    statsItems.add(rtcAudioIn)
                }

                val peerId = pc.peerId
                // Same pattern for sending: the first outbound audio entry becomes the item, and
                // the bitrate sums all outbound audio entries.
                val rtcAudioOut = RtcStatsIterator.iterate(current)
                    .asSequence()
                    .firstOrNull { rtcStats ->
                        this.isAudioKind(rtcStats) && this.isOutboundRtp(rtcStats)
                    }?.let { afterRtcStats ->
                        val bitrate = this.calculateBitrate(current, previous, "bytesSent", audioTypeOutbound@{ stats ->
                            if (!this.isAudioKind(stats) || !this.isOutboundRtp(stats)) {
                                return@audioTypeOutbound false
                            }
                            return@audioTypeOutbound true
                        })
                        // The current and previous summaries are both built from remote-inbound
                        // entries. The loss delta below subtracts values taken from that one
                        // source.
                        val rtcAudioOutMap = this.summarizeReceiverStats(current, this::isRemoteInbound)
                        // The previous outbound entry only supplies the packetsSent baseline. When
                        // there is none, getLong gets a null map and returns 0, so the delta
                        // equals the cumulative count.
                        val prevAudioOut = previous?.statsMap?.values?.asSequence()?.firstOrNull { prevStat ->
                            this.isAudioKind(prevStat) && this.isOutboundRtp(prevStat)
                        }
                        val prevRtcAudioOutMap = previous?.let { afterStats ->
                            this.summarizeReceiverStats(afterStats, this::isRemoteInbound)
                        }
                        val packetsSent = this.getLong(afterRtcStats.members, "packetsSent") -
                            this.getLong(prevAudioOut?.members, "packetsSent")
                        val packetsLost = this.getInt(rtcAudioOutMap, "packetsLost") -
                            this.getInt(prevRtcAudioOutMap, "packetsLost")
                        // Only a positive loss delta yields a percentage, truncated later by
                        // toInt. Example: 5 lost over 200 sent gives 2.5, reported as 2.
                        val packetLostPercent = if (packetsLost <= 0) {
                            0
                        } else {
                            (packetsLost * 100.0) / packetsSent
                        }
                        val audioCodec = this.getCodecName(current, afterRtcStats)
                        val packets = this.getLong(afterRtcStats.members, "packetsSent")
                        val bytes = this.getBigInteger(afterRtcStats.members, "bytesSent")
                        val fractionLost = this.getInt(rtcAudioOutMap, "fractionLost")
                        // Unlike the percentage, this is the cumulative summary value, not the
                        // change since the previous report.
                        val packetsLostAudio = this.getInt(rtcAudioOutMap, "packetsLost")
                        val rttDelay = this.getInt(rtcAudioOutMap, "rttDelay")
                        val rttDelayAvg = this.getInt(rtcAudioOutMap, "rttDelayAvg")
                        val retransmit = this.getBigInteger(afterRtcStats.members, "retransmittedPacketsSent")
                        MediaStatsAudioOut(
                            audioCodec,
                            0,
                            packets,
                            bitrate,
                            bytes,
                            fractionLost,
                            packetsLostAudio,
                            rttDelay,
                            rttDelayAvg,
                            retransmit,
                            "audio",
                            "outbound",
                            packetLostPercent.toInt(),
                            current,
                            previous,
                            peerId
                        )
                    }
                if (rtcAudioOut != null) {
                    statsItems.add(rtcAudioOut)
                }
            } else if (pc is PublisherRtcPeerConnection) {
                val id = pc.peerId
                // The connection's configured rate, reported after division by 1000.
                val frameRate = pc.maxFrameRate
                val rtcVideoOut = RtcStatsIterator.iterate(current)
                    .asSequence()
                    .firstOrNull { rtcStats ->
                        this.isVideoKind(rtcStats) && this.isOutboundRtp(rtcStats)
                    }?.let { afterRtcStats ->
                        val videoOutTrack = RtcStatsIterator.iterate(current)
                            .asSequence()
                            .firstOrNull { stats ->
                                this.isVideoKind(stats) && this.isLiveTrack(stats)
                            }
                        // The previous live video track supplies the baselines for frame count and
                        // elapsed time.
                        val videoOutTrackPrev = previous?.statsMap?.values?.asSequence()?.firstOrNull { stats ->
                            this.isVideoKind(stats) && this.isLiveTrack(stats)
                        }
                        // framesEncoded is read through getLong, so it counts only when stored as
                        // a Long. The result is the integer division qpSum / framesEncoded, for
                        // example 3000 / 100 = 30, or zero when no frames were encoded.
                        val framesEncoded = BigInteger.valueOf(this.getLong(afterRtcStats.members, "framesEncoded"))
                        val qualityPercent = if (framesEncoded > BigInteger.ZERO) {
                            this.getBigInteger(afterRtcStats.members, "qpSum").divide(framesEncoded)
                        } else {
                            BigInteger.ZERO
                        }
                        val bitrate = this.calculateBitrate(current, previous, "bytesSent", videoTypeOutbound@{ stats ->
                            if (!this.isVideoKind(stats) || !this.isOutboundRtp(stats)) {
                                return@videoTypeOutbound false
                            }
                            return@videoTypeOutbound true
                        })
                        // Unlike the audio path, this summary is limited to video remote-inbound
                        // entries, so it can set simulcastFlag.
                        val rtcMap = this.summarizeReceiverStats(current) { stats ->
                            this.isVideoKind(stats) && this.isRemoteInbound(stats)
                        }
                        // The timestamp difference is in microseconds, hence the division by
                        // 1,000,000. With no previous track 0.0 is subtracted, so the duration
                        // becomes the current track timestamp in seconds.
                        val durationInSeconds = if (videoOutTrack == null) {
                            0.0
                        } else {
                            (videoOutTrack.timestampUs - (videoOutTrackPrev?.timestampUs ?: 0.0)) / 1000000
                        }
                        val framesSent = this.getLong(videoOutTrack?.members, "framesSent") -
                            this.getLong(videoOutTrackPrev?.members, "framesSent")
                        // Frames sent divided by elapsed seconds, truncated. Example: 300 frames
                        // over 10.0 s gives 30. When the duration is not positive, 0 is reported.
                        val frameRateOut = if (durationInSeconds > 0) {
                            (framesSent / durationInSeconds).toInt()
                        } else {
                            0
                        }
                        val videoCodec = this.getCodecName(current, afterRtcStats)
                        val packets = this.getLong(afterRtcStats.members, "packetsSent")
                        val bytes = this.getBigInteger(afterRtcStats.members, "bytesSent")
                        val maxFrameRate = frameRate / 1000
                        val frameWidth = this.getLong(videoOutTrack?.members, "frameWidth")
                        val frameHeight = this.getLong(videoOutTrack?.members, "frameHeight")
                        // Defaults to false when the summary has no flag, which happens when no
                        // video remote-inbound entry was found.
                        val simulcastFlag = (rtcMap["simulcastFlag"] as? Boolean) ?: false
                        val firCount = this.getLong(afterRtcStats.members, "firCount")
                        val pliCount = this.getLong(afterRtcStats.members, "pliCount")
                        val nackCount = this.getLong(afterRtcStats.members, "nackCount")
                        val packetsLost = this.getInt(rtcMap, "packetsLost")
                        val fractionLost = this.getInt(rtcMap, "fractionLost")
                        // Reported as "none" when the outbound entry carries no string under this
                        // key.
                        val qualityLimitationReason = this.getString(
                            afterRtcStats.members,
                            "qualityLimitationReason",
                            "none"
                        )

                        val rttDelay = this.getInt(rtcMap, "rttDelay")

                        val rttDelayAvg = this.getInt(rtcMap, "rttDelayAvg")
                        MediaStatsVideoOut(
                            videoCodec,
                            packets,
                            bitrate,
                            bytes,
                            maxFrameRate,
                            frameRateOut,
                            frameWidth,
                            frameHeight,
                            simulcastFlag,
                            qualityPercent,
                            firCount,
                            pliCount,
                            nackCount,
                            packetsLost,
                            fractionLost,
                            qualityLimitationReason,
                            rttDelay,
                            rttDelayAvg,
                            "video",
                            "outbound",
                            current,
                            previous,
                            id
                        )
                    }
                if (rtcVideoOut != null) {
                    statsItems.add(rtcVideoOut)
                }
            } else if (pc is SubscriberRtcPeerConnection) {
                val id = pc.peerId
                val feedId = pc.feedId
                // The subscribe configuration feeds both the string list and the item itself.
                val subConfig = pc.subscribeConfig
                val screenshare = pc.isScreenSharePlugin
                // Takes the first inbound video entry. If there is none, the subscriber
                // contributes no item.
                val rtcVideoIn = RtcStatsIterator.iterate(current)
                    .asSequence()
                    .firstOrNull { rtcStats ->
                        this.isVideoKind(rtcStats) && this.isInboundRtp(rtcStats)
                    }?.let { afterRtcStats ->
                        val videoInTrack: RTCStats? = RtcStatsIterator.iterate(current)
                            .asSequence()
                            .firstOrNull { stats ->
                                this.isVideoKind(stats) && this.isLiveTrack(stats)
                            }
                        val bitrate = this.calculateBitrate(current, previous, "bytesReceived", videoTypeInbound@{ stats ->
                            if (!this.isVideoKind(stats) || !this.isInboundRtp(stats)) {
                                return@videoTypeInbound false
                            }
                            return@videoTypeInbound true
                        })
                        // Frames decoded divided by the track's totalFramesDuration, truncated.
                        // Example: 900 frames over 30.0 gives 30. A missing or zero duration gives
                        // 0.
                        val totalFrameDurations = this.getDouble(videoInTrack?.members, "totalFramesDuration", 0.0)!!
                        val decodeFrameRate = if (totalFrameDurations > 0) {
                            (this.getLong(videoInTrack?.members, "framesDecoded") / totalFrameDurations).toInt()
                        } else {
                            0
                        }
                        val packets = this.getLong(afterRtcStats.members, "packetsReceived")
                        // A cumulative count taken straight from the inbound entry, unlike
                        // packetsLostVideo below, which is a per-interval percentage.
                        val packetsLostGlobal = this.getInt(afterRtcStats.members, "packetsLost")
                        // Accepts video entries of type remote-inbound, outbound or inbound. The
                        // first such entry of each report is compared below.
                        val videoInStatsFilter: (RTCStats) -> Boolean = videoStatsRemote@{ stats ->
                            if (stats == null || !this.isVideoKind(stats)) {
                                return@videoStatsRemote false
                            }
                            return@videoStatsRemote (
                                this.isRemoteInbound(stats) ||
                                    this.isOutboundRtp(stats) ||
                                    this.isInboundRtp(stats)
                                )
                        }
                        val currentRtcVideoMap = RtcStatsIterator.iterate(current)
                            .asSequence()
                            .firstOrNull { stats -> videoInStatsFilter(stats) }
                        val prevRtcVideoMap = previous?.statsMap?.values?.asSequence()?.firstOrNull { stats ->
                            videoInStatsFilter(stats)
                        }

                        // Gives the loss percentage for the interval. Example: 3 more lost and 150
                        // more received gives 3 × 100 / 150 = 2 in integer arithmetic. It is 0
                        // unless both reports have a match and both deltas are positive.
                        val packetsLostVideo = if (currentRtcVideoMap != null && prevRtcVideoMap != null) {
                            val pkts = this.getLong(currentRtcVideoMap.members, "packetsReceived") -
                                this.getLong(prevRtcVideoMap.members, "packetsReceived")

                            val packetsDiff = this.getInt(currentRtcVideoMap.members, "packetsLost") -
                                this.getInt(prevRtcVideoMap.members, "packetsLost")
                            if (packetsDiff > 0 && pkts > 0) {
                                (packetsDiff * 100 / pkts).toInt()
                            } else {
                                0
                            }
                        } else {
                            0
                        }
                        // Codec, byte and RTCP counters come from the inbound entry, and frame
                        // size comes from the live video track, defaulting to 0 when there is no
                        // track.
                        val mediaStatsVideoIn = MediaStatsVideoIn(
                            this.getCodecName(current, afterRtcStats),
                            feedId,
                            packets,
                            bitrate,
                            this.getBigInteger(afterRtcStats.members, "bytesReceived"),
                            decodeFrameRate,
                            this.getLong(videoInTrack?.members, "frameWidth"),
                            this.getLong(videoInTrack?.members, "frameHeight"),
                            listOf(
                                subConfig.temporal,
                                subConfig.substream,
                                subConfig.temporal,
                                subConfig.substream
                            ).mapTo(mutableListOf()) { it.toString() },
                            packetsLostGlobal,
                            this.getLong(afterRtcStats.members, "firCount"),
                            this.getLong(afterRtcStats.members, "pliCount"),
                            this.getLong(afterRtcStats.members, "nackCount"),
                            "",
                            "video",
                            "inbound",
                            screenshare,
                            packetsLostVideo,
                            subConfig,
                            current,
                            previous,
                            id
                        )
                        mediaStatsVideoIn
                    }
                if (rtcVideoIn != null) {
                    statsItems.add(rtcVideoIn)
                }
            }
            // Items are appended in the iteration order of statsMap.
            stats.addAll(statsItems)
        }
        val listOfStats = stats.toList()
        // The clock is read twice: the first value is the current time, the second is the current
        // time minus uptime, and uptime itself is also passed.
        return MediaStats(
            System.currentTimeMillis(),
            System.currentTimeMillis() - uptime,
            uptime,
            listOfStats
        )
    }
}
