/*
 * Holds one sample of statistics for an outgoing video stream. Gson writes the annotated
 * properties under the listed JSON keys. The current report, the optional previous report and the
 * peer id implement MediaStatsItem.
 */
package app.stats

import java.math.BigInteger
import org.webrtc.RTCStatsReport
import com.google.gson.annotations.SerializedName

/**
 * Every property is a val, so each new sample needs a new instance. bytes and qpSum are
 * BigInteger, while the other counters are Long or Int. report, previousReport and peerId have no
 * SerializedName, so no JSON key is fixed for them here.
 */
data class MediaStatsVideoOut (
	@SerializedName("codec") val codec: String,
	@SerializedName("packets") val packets: Long,
	@SerializedName("bitrate") val bitrate: Int,
	@SerializedName("bytes") val bytes: BigInteger,
	@SerializedName("bitrateDesired") val bitrateDesired: Int,
	@SerializedName("frameRate") val frameRate: Int,
	@SerializedName("frameWidth") val frameWidth: Long,
	@SerializedName("frameHeight") val frameHeight: Long,
	@SerializedName("simulcastFlag") val simulcastFlag: Boolean,
	@SerializedName("qpSum") val qpSum: BigInteger,
	@SerializedName("firCount") val firCount: Long,
	@SerializedName("pliCount") val pliCount: Long,
	@SerializedName("nackCount") val nackCount: Long,
	@SerializedName("packetsLost") val packetsLost: Int,
	@SerializedName("fractionLost") val fractionLost: Int,
	@SerializedName("qualityLimitationReason") val qualityLimitationReason: String,
	@SerializedName("rttDelay") val rttDelay: Int,
	@SerializedName("rttDelayAvg") val rttDelayAvg: Int,
	@SerializedName("media") val media: String,
	@SerializedName("dir") val dir: String,
	override val report: RTCStatsReport,
	override val previousReport: RTCStatsReport?,
	override val peerId: String) : MediaStatsItem
