package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Reconnect registration; defaults describe a fully muted, connected attendee with both device
 * permissions granted.
 */
data class AttendeeReconnect(
    //Attendee Reconnect registration
    @b_2("email") val email: String,

    @b_2("isAudioMuted") val isAudioMuted: Boolean = true,
    @b_2("isVideoMuted") val isVideoMuted: Boolean = true,
    @b_2("isVideoBlinded") val isVideoBlinded: Boolean = false,
    @b_2("isAudioDeafed") val isAudioDeafed: Boolean = false,
    @b_2("devicePermissions") val devicePermissions: DevicePermissions = DevicePermissions(true, true),
    @b_2("connectivity") val connectivity: Connectivity = Connectivity("janus", "connected"),
    @b_2("broadcastOption") val broadcastOption: BroadcastOptions = BroadcastOptions(true, true),

    @b_2("audioPin") val audioPin: String? = null,
    @b_2("phoneMemberId") val phoneMemberId: String? = null,
    @b_2("switchedToPhone") val switchedToPhone: Boolean = false
) {
    // Missing mute flags fall back to muted
    constructor(email: String, isAudioMuted: Boolean?, isVideoMuted: Boolean?) :
        this(email, isAudioMuted ?: true, isVideoMuted ?: true)

    /**
     * Nested type, distinct from the top-level Connectivity; both fields required here.
     */
    data class Connectivity(
        @b_2("connectionType") val connectionType: String,
        @b_2("iceConnectionState") val iceConnectionState: String
    )
}
