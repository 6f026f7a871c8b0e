/*
 * Mutable per-connection settings for the mic, audio, camera, filter and video quality, plus three
 * sets of pause reasons; each video stream counts as paused while its set is non-empty.
 */
package app.video3

import app.meeting.model.VideoQuality
import app.video.filter.VideoFilterType

data class ConnectionConfiguration(
  var micMute: Boolean,
  var audioMute: Boolean,
  var cameraId: String?,
  var micVolume: Int = 0,
  var videoFilterType: VideoFilterType = VideoFilterType.NONE,
  val videoQualityWifi: VideoQuality = VideoQuality.DEFAULT,
  val videoQualityCellular: VideoQuality = VideoQuality.DEFAULT,
  var videoQualityMeeting: VideoQuality? = null,
  val videoOutPauseReasons: MutableSet<PauseReason> = mutableSetOf(),
  val videoInPauseReasons: MutableSet<PauseReason> = mutableSetOf(),
  val videoContentPauseReasons: MutableSet<PauseReason> = mutableSetOf(),
  var playPrompt: Boolean = false
) {
  /**
   * Because reasons are kept in a set, adding one reason twice needs only one removal before this
   * returns false.
   */
  fun hasVideoOutPauseReasons(): Boolean = videoOutPauseReasons.isNotEmpty()
  fun hasVideoInPauseReasons(): Boolean = videoInPauseReasons.isNotEmpty()
  fun hasVideoContentPauseReasons(): Boolean = videoContentPauseReasons.isNotEmpty()
}
