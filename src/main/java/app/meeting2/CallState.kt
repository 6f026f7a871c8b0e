/*
 * isActive is true only for STARTING and STARTED, so RECONNECTING, IDLE, DISCONNECTED and ERROR
 * all report as neither active nor connecting.
 */
package app.meeting2

/**
 * State of a signalling socket (Janus, node Socket.IO, BelmeVan). The order counts:
 * JanusServerConnection branches on the ordinal.
 */
enum class CallState {
    IDLE,
    STARTING,
    RECONNECTING,
    STARTED,
    DISCONNECTED,
    ERROR;

    /** Opening or open: messages may be sent and a new connect is not needed. */
    val isActive: Boolean
        get() = this == STARTING || this == STARTED

    /** Same as [isActive], in the form the Socket.IO client asks it. */
    fun isConnecting(): Boolean = isActive
}
