/*
 * Holds inbound audio stats for one peer as a Gson-serializable MediaStatsItem, next to the
 * current and optional previous WebRTC stats report.
 */
package app.stats

import java.math.BigInteger
import org.webrtc.RTCStatsReport
import com.google.gson.annotations.SerializedName

/**
 * Gson keys come from the SerializedName annotations; report, previousReport and peerId carry none
 * and override MediaStatsItem members.
 */
data class MediaStatsAudioIn(
  @SerializedName("codec") val codec: String, // audio codec
  @SerializedName("packets") val packets: Long, // packets received
  @SerializedName("bitrate") val bitrate: Int,
  @SerializedName("bytes") val bytes: BigInteger, // bytes received
  @SerializedName("packetsLost") val packetsLost: Int,
  @SerializedName("jitter") val jitter: Double,
  @SerializedName("jitterBufferDelay") val jitterBufferDelay: Int,
  @SerializedName("media") val media: String,
  @SerializedName("dir") val dir: String,
  override val report: RTCStatsReport,
  override val previousReport: RTCStatsReport?,
  override val peerId: String
) : MediaStatsItem
