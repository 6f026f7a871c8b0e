/*
 * Lifecycle states of a peer connection, grouped by the helpers below into connecting, connected
 * and active.
 */
package app.janus.model

/**
 * State of one WebRTC peer connection to Janus (publisher, subscriber, SIP audio, annotation).
 */
enum class ConnectionState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED,
    SWITCHING,
    DISCONNECTED,
    CLOSED,
    ERROR,
    DISPOSED;

    /**
     * RECONNECTED counts as connected, so a recovered connection is treated like a fresh one.
     */
    fun isConnected(): Boolean = this == CONNECTED || this == RECONNECTED

    /**
     * ERROR, DISCONNECTED, CLOSED and DISPOSED make every helper false.
     */
    fun isConnecting(): Boolean = this == CONNECTING || this == RECONNECTING

    /** Set up or being set up: not yet lost, failed or released. */
    fun isActive(): Boolean = isConnecting() || isConnected() || this == SWITCHING

    /** Media flows on the connection, so it can be switched to another feed. */
    val isEstablished: Boolean
        get() = isConnected()
}
