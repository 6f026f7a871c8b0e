package app.stats

import java.math.BigInteger
import org.webrtc.RTCStatsReport
import com.google.gson.annotations.SerializedName as JsonField
import janus.VideoSubscribeConfig

data class MediaStatsVideoIn(
	@JsonField("codec") val codec: String,
	@JsonField("attendee") val attendeeId: Long,
	@JsonField("packets") val packets: Long,
	@JsonField("bitrate") val bitrate: Int,
	@JsonField("bytes") val bytes: BigInteger,
	@JsonField("frameRate") val frameRate: Int,
	@JsonField("frameWidth") val frameWidth: Long,
	@JsonField("frameHeight") val frameHeight: Long,
	@JsonField("simulcast") val simulcast: MutableList<String>,
	@JsonField("packetsLost") val packetsLost: Int,
	@JsonField("firCount") val firCount: Long,
	@JsonField("pliCount") val pliCount: Long,
	@JsonField("nackCount") val nackCount: Long,
	@JsonField("displayname") var displayname: String,
	@JsonField("media") val media: String,
	@JsonField("dir") val dir: String,
	@JsonField("screen") val screen: Boolean,
	val packetsLostPct: Int,
	val simulcastConfig: VideoSubscribeConfig,
	override val report: RTCStatsReport,
	override val previousReport: RTCStatsReport?,
	override val peerId: String) : MediaStatsItem
