/*
 * Gson-mapped model of one meeting attendee: identity fields, mutable status flags, and derived
 * speaking and connectivity properties. Identity is attendantId alone, so hash sets keep one entry
 * per id whatever the flags say.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * hasAudio is read from the JSON key isFileShare. isCurrentUser has no SerializedName, so it maps
 * by its own name.
 */
data class Attendant constructor(
    @SerializedName("attendantId")
    val attendantId: String,
    @SerializedName("attendantLoginId")
    val attendantLoginId: String?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("attendeeType")
    val attendeeType: String?,
    @SerializedName("screenName")
    val screenName: String?,
    @SerializedName("location")
    val location: String?,
    @SerializedName("imageURL")
    val imageURL: String?,
    @SerializedName("isIdle")
    var isIdle: Boolean,
    @SerializedName("isSelfMuted")
    var isSelfMuted: Boolean,
    @SerializedName("isTalking")
    var isTalking: Boolean,
    @SerializedName("isBroadcastingVideo")
    var isBroadcastingVideo: Boolean,
    @SerializedName("isVideoMuted")
    var isVideoMuted: Boolean,
    @SerializedName("isPhoneUser")
    var isPhoneUser: Boolean,
    @SerializedName("hasVideo")
    var hasVideo: Boolean,
    @SerializedName("isFileShare")
    var hasAudio: Boolean,
    @SerializedName("supportsMeetingPrivateChat")
    var supportsMeetingPrivateChat: Boolean,
    @SerializedName("devicePermissions")
    val devicePermissions: DevicePermissions,
    @SerializedName("connectivity")
    var connectivity: Connectivity,
    @SerializedName("supportsE2EE")
    var supportsE2EE: Boolean?,
    var isCurrentUser: Boolean
) {
    // The Janus feed this attendant publishes; null until the node server sends it.
    @SerializedName("maxPins")
    var maxPins: Long? = null

    // Parsed lazily from attendantId and cached.
    var numericId: Long? = null
        get() {
            // Example: "42" caches 42. A non-numeric id gives null and is parsed again on every
            // read, because only a non-null result is cached.
            if (field == null) field = attendantId.toLongOrNull()
            return field
        }

    /**
     * An attendee who is talking while self-muted is not an active speaker.
     */
    val isActiveSpeaker get() = isTalking && !isSelfMuted

    /**
     * && binds tighter than ||, so the attendee counts as connected if PSTN is connected, or if
     * ICE, FS and socket are all connected.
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
        this === other -> true
        // The exact class check means a subclass instance is never equal to an Attendant.
        javaClass != other?.javaClass -> false
        else -> attendantId == (other as Attendant).attendantId
    }

    /**
     * Hashes only attendantId, matching equals, so copies that differ in flags collide and compare
     * equal.
     */
    override fun hashCode() = attendantId.hashCode()
}
