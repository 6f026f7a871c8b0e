package app.stats

import java.math.BigInteger
import org.webrtc.RTCStatsReport
import com.google.gson.annotations.SerializedName as b_2

/**
 * Inbound audio stats for one peer. The current report and the optional previous report are kept
 * with the values, and the previous report is null when there is no earlier sample.
 */
data class MediaStatsAudioIn(
  @b_2("codec") val codec: String, // audio codec
  @b_2("packets") val packets: Long, // packets received
  @b_2("bitrate") val bitrate: Int,
  @b_2("bytes") val bytes: BigInteger, // bytes received
  @b_2("packetsLost") val packetsLost: Int,
  @b_2("jitter") val jitter: Double,
  @b_2("jitterBufferDelay") val jitterBufferDelay: Int,
  @b_2("media") val media: String,
  @b_2("dir") val dir: String,
  override val report: RTCStatsReport,
  override val previousReport: RTCStatsReport?,
  override val peerId: String
) : MediaStatsItem
