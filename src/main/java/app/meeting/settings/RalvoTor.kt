package app.meeting.settings

import app.meeting.model.VideoQuality
import app.video.filter.VideoFilterType

/**
 * The meeting settings (RalvoTor) a join starts with. MeetingPreferences.getMeetingMode reads
 * them from a stored object and overwrites the fields from their own keys; the join sets isSfu.
 */
data class RalvoTor(
    /** DSCP marking of outgoing packets (stored under "DSCP"). */
    var noiseSuppression: Boolean = false,
    /** Hardware acoustic echo canceller. */
    var echoCancel: Boolean = true,
    var useRelayOnlyTransports: Boolean = false,
    var useHwCodec: Boolean = true,
    var wifiVideoQuality: VideoQuality = VideoQuality.DEFAULT,
    var cellularVideoQuality: VideoQuality = VideoQuality.DEFAULT,
    var micVolume: Int = 0,
    var videoFilterType: VideoFilterType = VideoFilterType.NONE,
    var playMuteAudioPrompt: Boolean = true,
    var isSfu: Boolean = true
)
