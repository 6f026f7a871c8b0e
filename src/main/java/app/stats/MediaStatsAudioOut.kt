package app.stats

import java.math.BigInteger
import org.webrtc.RTCStatsReport
import com.google.gson.annotations.SerializedName as b_2

/**
 * Outbound audio stats for one peer. attendeeSize is the only mutable field, so it can be set
 * after the object is built, and fractionPacketsLost carries no b_2 name.
 */
data class MediaStatsAudioOut(
  @b_2("codec") val codec: String, // audio codec
  @b_2("count") var attendeeSize: Int, // number of attendees
  @b_2("packets") val packets: Long, // packets sent
  @b_2("bitrate") val bitrate: Int,
  @b_2("bytes") val bytes: BigInteger, // bytes sent
  @b_2("fractionLost") val fractionLost: Int,
  @b_2("packetsLost") val packetsLost: Int,
  @b_2("rttDelay") val rttDelay: Int, // round trip time
  @b_2("rttDelayAvg") val rttDelayAvg: Int, // average round trip time
  @b_2("retransmittedPacketsSent") val packetsRetransmitted: BigInteger,
  @b_2("media") val media: String,
  @b_2("dir") val dir: String,
  val fractionPacketsLost: Int,
  override val report: RTCStatsReport,
  override val previousReport: RTCStatsReport?,
  override val peerId: String
) : MediaStatsItem
