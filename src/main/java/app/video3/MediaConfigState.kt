package app.video3

/**
 * The local media state a meeting connection publishes: incoming videos paused, no camera
 * selected, incoming audio muted and microphone muted. The defaults match a connection's starting
 * configuration: no camera and the microphone muted.
 */
data class MediaConfigState(
    val isVideoInPaused: Boolean = false,
    val isCameraOff: Boolean = true,
    val isAudioMuted: Boolean = false,
    val isMicMuted: Boolean = true
)
