/*
 * Gson payload describing an attendee's media, permission, connection, broadcast and phone state
 * on reconnect, keyed by email. The defaults describe an attendee whose audio and video are muted,
 * who is neither blinded nor deafened, whose device permissions and broadcast options are both
 * set, and whose janus link is connected.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Calling the secondary constructor with (email, null, false) gives muted audio and unmuted video,
 * with every other field at its default.
 */
data class AttendeeReconnect(
    //Attendee Reconnect registration
    @SerializedName("email") val email: String,

    @SerializedName("isAudioMuted") val isAudioMuted: Boolean = true,
    @SerializedName("isVideoMuted") val isVideoMuted: Boolean = true,
    @SerializedName("isVideoBlinded") val isVideoBlinded: Boolean = false,
    @SerializedName("isAudioDeafed") val isAudioDeafed: Boolean = false,
    @SerializedName("devicePermissions") val devicePermissions: DevicePermissions = DevicePermissions(true, true),
    @SerializedName("connectivity") val connectivity: Connectivity = Connectivity("janus", "connected"),
    @SerializedName("broadcastOption") val broadcastOption: BroadcastOptions = BroadcastOptions(true, true),

    @SerializedName("audioPin") val audioPin: String? = null,
    @SerializedName("phoneMemberId") val phoneMemberId: String? = null,
    @SerializedName("switchedToPhone") val switchedToPhone: Boolean = false
) {
    // Missing mute flags fall back to muted
    constructor(email: String, isAudioMuted: Boolean?, isVideoMuted: Boolean?) :
        this(email, isAudioMuted ?: true, isVideoMuted ?: true)

    /**
     * This nested type is separate from the top-level Connectivity model, which holds different
     * state fields.
     */
    data class Connectivity(
        @SerializedName("connectionType") val connectionType: String,
        @SerializedName("iceConnectionState") val iceConnectionState: String
    )
}
