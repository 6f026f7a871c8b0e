package app.video3

/**
 * Which video streams of the meeting are paused by the user or for low bandwidth: the shared
 * content, the incoming videos and the own outgoing video. Nothing is paused by default.
 */
data class PauseState(
    val isContentPaused: Boolean = false,
    val isVideoInPaused: Boolean = false,
    val isVideoOutPaused: Boolean = false
)
