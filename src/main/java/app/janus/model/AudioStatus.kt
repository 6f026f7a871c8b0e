/*
 * Three-state audio status with helpers for the common checks.
 */
package app.janus.model

/**
 * Audio of a peer connection: no audio track, or a track that is muted or not.
 */
enum class AudioStatus {
    DISABLED,
    MUTED,
    UNMUTED;

    /** A track exists, muted or not. */
    val isEnabled: Boolean get() = this != DISABLED
    val isMuted: Boolean get() = this == MUTED
    /**
     * For DISABLED both isMuted and isUnmuted are false, so check isEnabled first when that
     * matters.
     */
    val isUnmuted: Boolean get() = this == UNMUTED
}
