package app.janus.model

/**
 * Audio of a peer connection: no audio track, or a track that is muted or not.
 */
enum class AudioStatus {
    DISABLED,
    MUTED,
    UNMUTED
}
