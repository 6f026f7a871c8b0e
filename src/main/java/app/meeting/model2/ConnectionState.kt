/*
 * Plain enum with no data; its constants cover setup, reconnection, teardown and a final ERROR.
 */
package app.meeting.model2

/**
 * State of the whole meeting connection as the service, notifications and screens see it.
 */
enum class ConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING,
    DISCONNECTED,
    ENDING,
    CLOSED,
    ERROR
}
