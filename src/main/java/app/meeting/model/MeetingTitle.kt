/*
 * Gson payload carrying a meeting's new title under the key newMeetingTitle, with a readable
 * string form.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class MeetingTitle(
    @SerializedName("newMeetingTitle")
    val newMeetingTitle: String
) {
    override fun toString(): String {
        return StringBuilder()
            .append("MeetingTitle")
            .append("(newMeetingTitle=$newMeetingTitle")
            .append(")")
            .toString()
    }
}
