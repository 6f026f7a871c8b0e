/*
 * Signals a peer connection failure by PeerErrorType, folding details and the cause's message into
 * the text; with neither given it reads "Peer connection error SIP_CONNECT_ERROR: null,
 * cause=null".
 */
package meeting.error2

class PeerConnectionException(
    val type: PeerErrorType,
    details: String? = null,
    cause: Throwable? = null
) : Exception("Peer connection error $type: $details, cause=${cause?.message}", cause) {
    enum class PeerErrorType {
        ICE_CONNECT_ERROR,
        JOIN_ROOM_FAILED,
        START_ROOM_FAILED,
        ATTACH_ROOM_FAILED,
        CONFIGURE_ROOM_FAILED,
        SWITCH_ROOM_FAILED,
        SIP_CONNECT_ERROR,
        ATTACH_PLUGIN_FAILED,
        UNKNOWN
    }
}
