/*
 * Holds an attendee's identity, role and live media and connection flags. Equality and hashing are
 * keyed on identity alone, so two snapshots of the same person with different flags compare equal
 * and collide in sets and maps.
 */
package model

data class Attendee(
    val attendantId: String,
    val attendantLoginId: String?,
    val email: String?,
    val displayName: String?,
    val avatarUrl: String?,
    val attendeeType: AttendeeType,
    val isCurrentUser: Boolean,
    val hasAudio: Boolean,
    val hasVideo: Boolean,
    val isTalking: Boolean,
    val isAudioMuted: Boolean,
    val isBroadcastingVideo: Boolean,
    val isVideoMuted: Boolean,
    val isPhoneUser: Boolean,
    val isConnected: Boolean,
    val supportsPrivateChat: Boolean
) {
    // Identity covers only the id, login id and e-mail; the state flags are ignored.
    override fun equals(other: Any?): Boolean {
        // A subclass instance never equals an Attendee, because the runtime classes must match.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // Smart cast is safe here because the class check above passed.
        other as Attendee
        if (attendantId != other.attendantId) return false
        if (attendantLoginId != other.attendantLoginId) return false
        if (email != other.email) return false
        return true
    }

    /**
     * Built from the same three fields that equals compares, with null parts counting as 0, so
     * objects that are equal always hash alike.
     */
    override fun hashCode(): Int {
        var result = attendantId.hashCode()
        result = 31 * result + (attendantLoginId?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        return result
    }

    enum class AttendeeType {
        HOST, PRESENTER, ATTENDEE
    }
}
