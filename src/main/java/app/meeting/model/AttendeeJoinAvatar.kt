/*
 * Gson-mapped attendee record whose JSON keys come from the SerializedName annotations. Every
 * field is nullable and defaults to null, so a partial object can be built.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class AttendeeJoinAvatar(
        @SerializedName("id") var id: Int? = null,
        @SerializedName("emailAddress") var emailAddress: String? = null,
        @SerializedName("attendeeName") var attendeeName: String? = null,
        @SerializedName("imageURL") var imageUrl: String? = null
) {

    /**
     * Replaces the data-class form with shorter labels, printing emailAddress as email and
     * imageUrl as avatar.
     */
    override fun toString(): String {
        return "AttendeeJoinAvatar(id=$id, email=$emailAddress, attendeeName=$attendeeName, avatar=$imageUrl)"
    }
}
