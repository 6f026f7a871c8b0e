package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

data class Attendant constructor(
    @b_2("attendantId")
    val attendantId: String,
    @b_2("attendantLoginId")
    val attendantLoginId: String?,
    @b_2("email")
    val email: String?,
    @b_2("attendeeType")
    val attendeeType: String?,
    @b_2("screenName")
    val screenName: String?,
    @b_2("location")
    val location: String?,
    @b_2("imageURL")
    val imageURL: String?,
    @b_2("isIdle")
    var isIdle: Boolean,
    @b_2("isSelfMuted")
    var isSelfMuted: Boolean,
    @b_2("isTalking")
    var isTalking: Boolean,
    @b_2("isBroadcastingVideo")
    var isBroadcastingVideo: Boolean,
    @b_2("isVideoMuted")
    var isVideoMuted: Boolean,
    @b_2("isPhoneUser")
    var isPhoneUser: Boolean,
    @b_2("hasVideo")
    var hasVideo: Boolean,
    @b_2("isFileShare")
    var hasAudio: Boolean,
    @b_2("supportsMeetingPrivateChat")
    var supportsMeetingPrivateChat: Boolean,
    @b_2("devicePermissions")
    val devicePermissions: DevicePermissions,
    @b_2("connectivity")
    var connectivity: Connectivity,
    @b_2("supportsE2EE")
    var supportsE2EE: Boolean?,
    var isCurrentUser: Boolean
) {
    // The Janus feed this attendant publishes; null until the node server sends it.
    @b_2("maxPins")
    var maxPins: Long? = null

    // Parsed lazily from attendantId and cached.
    var numericId: Long? = null
        get() {
            // A non-numeric attendantId leaves field null, so parsing is retried on every access.
            if (field == null) field = attendantId.toLongOrNull()
            return field
        }

    /**
     * A muted attendee never counts as the active speaker, even while talking.
     */
    val isActiveSpeaker get() = isTalking && !isSelfMuted

    /**
     * && binds tighter than ||: connected if PSTN is connected, or if ICE, FS and socket are all
     * connected.
     */
    val isConnected get() =
        connectivity.pstnState == "connected" ||
            connectivity.iceConnectionState == "connected"
                    && connectivity.fsState == "connected"
                    && connectivity.socketState == "connected"

    /**
     * Attendants are equal by [attendantId] only.
     */
    override fun equals(other: Any?) = when {
        // Mutable state flags are ignored, so an updated copy still matches the old one in sets
        // and maps.
        this === other -> true
        // Comparing runtime classes means a subclass instance is never equal to an Attendant.
        javaClass != other?.javaClass -> false
        else -> attendantId == (other as Attendant).attendantId
    }

    /**
     * Uses only attendantId, to stay consistent with equals.
     */
    override fun hashCode() = attendantId.hashCode()
}
