/*
 * Tags which local connection a state change refers to.
 */
package app.janus.model

/**
 * The local media connection a state change is reported for: the SIP audio connection, the
 * audio track's mute state, or the own outgoing video.
 */
enum class ConnectionType {
    SIP,
    AUDIO,
    VIDEO_OUT
}
