/*
 * Serialises an ICE connection state as a JSON object with a single lowercase string field named
 * iceConnectionState.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

class IceConnectionState(state: ConnectionState) {
    enum class ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    @SerializedName("iceConnectionState")
    private val connectionState: String = state.toString().lowercase()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IceConnectionState) return false
        return connectionState == other.connectionState
    }

    override fun hashCode(): Int {
        return connectionState.hashCode()
    }

    override fun toString(): String {
        return "IceConnectionState(connectionState=$connectionState)"
    }
}
