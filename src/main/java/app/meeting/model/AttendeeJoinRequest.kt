/*
 * Holds one attendee's join request as Gson reads or writes it, and serves as the element type of
 * AttendeeJoinRequestsArray; emailAddress is the one field that must be non-null.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class AttendeeJoinRequest(
        @SerializedName("id") val id: String?,
        @SerializedName("emailAddress") val emailAddress: String,
        @SerializedName("attendeeName") val attendeeName: String? = null,
        @SerializedName("imageURL") val imageUrl: String? = null
) {

    // A request is identified by its id and e-mail only; name and avatar are ignored.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AttendeeJoinRequest

        if (id != other.id) return false
        if (emailAddress != other.emailAddress) return false

        return true
    }

    /**
     * Hashes exactly the two fields equals compares, so equal requests share a hash. A null id
     * contributes 0: id null with email e gives 31 * 0 + e.hashCode(). Two requests that differ
     * only in name or avatar collapse to one entry in a set.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + emailAddress.hashCode()
        return result
    }

    override fun toString(): String {
        return "AttendeeJoinRequest(id=$id, email=$emailAddress, name=$attendeeName, avatar=$imageUrl)"
    }
}
