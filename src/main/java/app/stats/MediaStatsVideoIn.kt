/*
 * Holds one sample of statistics for a received video stream. Gson writes the annotated properties
 * under the listed JSON keys, so attendeeId appears as "attendee". The report, previousReport and
 * peerId properties implement MediaStatsItem.
 */
package app.stats

import java.math.BigInteger
import org.webrtc.RTCStatsReport
import com.google.gson.annotations.SerializedName
import janus.VideoSubscribeConfig

/**
 * displayname is the only var, so it can be changed after construction while every other property
 * stays fixed. previousReport may be null, but report must always be given. The properties
 * packetsLostPct, simulcastConfig, report, previousReport and peerId have no SerializedName, so no
 * JSON key is fixed for them here.
 */
data class MediaStatsVideoIn(
	@SerializedName("codec") val codec: String,
	@SerializedName("attendee") val attendeeId: Long,
	@SerializedName("packets") val packets: Long,
	@SerializedName("bitrate") val bitrate: Int,
	@SerializedName("bytes") val bytes: BigInteger,
	@SerializedName("frameRate") val frameRate: Int,
	@SerializedName("frameWidth") val frameWidth: Long,
	@SerializedName("frameHeight") val frameHeight: Long,
	@SerializedName("simulcast") val simulcast: MutableList<String>,
	@SerializedName("packetsLost") val packetsLost: Int,
	@SerializedName("firCount") val firCount: Long,
	@SerializedName("pliCount") val pliCount: Long,
	@SerializedName("nackCount") val nackCount: Long,
	@SerializedName("displayname") var displayname: String,
	@SerializedName("media") val media: String,
	@SerializedName("dir") val dir: String,
	@SerializedName("screen") val screen: Boolean,
	val packetsLostPct: Int,
	val simulcastConfig: VideoSubscribeConfig,
	override val report: RTCStatsReport,
	override val previousReport: RTCStatsReport?,
	override val peerId: String) : MediaStatsItem
