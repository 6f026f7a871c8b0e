/*
 * Wraps the JSON "joinRequests" array for Gson. Kotlin arrays compare and print by reference, so
 * equals, hashCode and toString go through java.util.Arrays to act on the elements.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName
import java.util.Arrays

class AttendeeJoinRequestsArray(@SerializedName("joinRequests") val joinRequests: Array<AttendeeJoinRequest>) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AttendeeJoinRequestsArray

        // Requires the same length and pairwise-equal elements under AttendeeJoinRequest.equals,
        // so differing names or avatars still count as equal.
        return Arrays.equals(joinRequests, other.joinRequests)
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(joinRequests)
    }

    override fun toString(): String {
        return "AttendeeJoinRequestsArray(joinRequests=${Arrays.toString(joinRequests)})"
    }
}
