/*
 * Three independent pause causes: the user's choice, a weak network and screen visibility.
 */
package app.video3

/**
 * Why a video stream is paused; a stream stays paused while any reason is present.
 */
enum class PauseReason {
    USER,
    LOW_BANDWIDTH,
    SCREEN_VISIBILITY
}
