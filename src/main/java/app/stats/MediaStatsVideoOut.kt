package app.stats

import java.math.BigInteger
import org.webrtc.RTCStatsReport
import com.google.gson.annotations.SerializedName as JsonField

data class MediaStatsVideoOut (
	@JsonField("codec") val codec: String,
	@JsonField("packets") val packets: Long,
	@JsonField("bitrate") val bitrate: Int,
	@JsonField("bytes") val bytes: BigInteger,
	@JsonField("bitrateDesired") val bitrateDesired: Int,
	@JsonField("frameRate") val frameRate: Int,
	@JsonField("frameWidth") val frameWidth: Long,
	@JsonField("frameHeight") val frameHeight: Long,
	@JsonField("simulcastFlag") val simulcastFlag: Boolean,
	@JsonField("qpSum") val qpSum: BigInteger,
	@JsonField("firCount") val firCount: Long,
	@JsonField("pliCount") val pliCount: Long,
	@JsonField("nackCount") val nackCount: Long,
	@JsonField("packetsLost") val packetsLost: Int,
	@JsonField("fractionLost") val fractionLost: Int,
	@JsonField("qualityLimitationReason") val qualityLimitationReason: String,
	@JsonField("rttDelay") val rttDelay: Int,
	@JsonField("rttDelayAvg") val rttDelayAvg: Int,
	@JsonField("media") val media: String,
	@JsonField("dir") val dir: String,
	override val report: RTCStatsReport,
	override val previousReport: RTCStatsReport?,
	override val peerId: String) : MediaStatsItem
