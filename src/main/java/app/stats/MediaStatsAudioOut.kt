package app.stats

import java.math.BigInteger
import org.webrtc.RTCStatsReport
import com.google.gson.annotations.SerializedName

/**
 * Outbound audio stats for one peer. attendeeSize is the only mutable field, so it can be set
 * after the object is built, and fractionPacketsLost carries no SerializedName name.
 */
data class MediaStatsAudioOut(
  @SerializedName("codec") val codec: String, // audio codec
  @SerializedName("count") var attendeeSize: Int, // number of attendees
  @SerializedName("packets") val packets: Long, // packets sent
  @SerializedName("bitrate") val bitrate: Int,
  @SerializedName("bytes") val bytes: BigInteger, // bytes sent
  @SerializedName("fractionLost") val fractionLost: Int,
  @SerializedName("packetsLost") val packetsLost: Int,
  @SerializedName("rttDelay") val rttDelay: Int, // round trip time
  @SerializedName("rttDelayAvg") val rttDelayAvg: Int, // average round trip time
  @SerializedName("retransmittedPacketsSent") val packetsRetransmitted: BigInteger,
  @SerializedName("media") val media: String,
  @SerializedName("dir") val dir: String,
  val fractionPacketsLost: Int,
  override val report: RTCStatsReport,
  override val previousReport: RTCStatsReport?,
  override val peerId: String
) : MediaStatsItem
