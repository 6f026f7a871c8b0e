package app.meeting.model

import json.JsonField

data class MeetingTitle(
    @JsonField("newMeetingTitle")
    val newMeetingTitle: String
) {
    /**
     * Prints the title verbatim; an empty title shows as newMeetingTitle= with nothing after.
     */
    override fun toString(): String {
        return StringBuilder()
            .append("MeetingTitle")
            .append("(newMeetingTitle=$newMeetingTitle")
            .append(")")
            .toString()
    }
}
