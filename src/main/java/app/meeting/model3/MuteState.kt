package app.meeting.model3

/**
 * What the server lets this attendee unmute and whether its own audio and video are muted.
 */
data class MuteState(
    val canUnmuteAudio: Boolean,
    val canUnmuteVideo: Boolean,
    val isAudioMuted: Boolean,
    val isVideoMuted: Boolean
)
