/*
 * Gson-mapped scheduled meeting whose host, attendee list and meeting properties are held in
 * nested types; every field, including isHost, is nullable and var, so each may be null.
 */
package meeting3

import com.google.gson.annotations.SerializedName

data class ScheduledMeeting(
    @SerializedName("externalEventId") var externalEventId: String?,
    @SerializedName("title") var title: String?,
    @SerializedName("location") var location: String?,
    @SerializedName("conferenceProvider") var conferenceProvider: String?,
    @SerializedName("conferenceUrl") var conferenceUrl: String?,
    @SerializedName("startTime") var startTime: String?,
    @SerializedName("endTime") var endTime: String?,
    @SerializedName("isHost") var isHost: Boolean?,
    @SerializedName("host") var host: ScheduledMeetingHost?,
    @SerializedName("attendees") var attendees: List<ScheduledMeetingAttendee>?,
    @SerializedName("meetingProperties") var meetingProperties: ScheduledMeetingProperties?
) {
    /**
     * Host details; the JSON key name binds to displayName, unlike the attendee type, where it
     * binds to name.
     */
    data class ScheduledMeetingHost(
        @SerializedName("email") var email: String?,
        @SerializedName("name") var displayName: String?,
        @SerializedName("shortcut") var shortcut: String?
    )

    /**
     * One attendee entry with an email and a name, both nullable.
     */
    data class ScheduledMeetingAttendee(
        @SerializedName("email") var email: String?,
        @SerializedName("name") var name: String?
    )

    /**
     * Meeting properties held as strings, including the access code, type, session status, URL and
     * password.
     */
    data class ScheduledMeetingProperties(
        @SerializedName("accessCode") var accessCode: String?,
        @SerializedName("type") var type: String?,
        @SerializedName("sessionStatus") var sessionStatus: String?,
        @SerializedName("meetingUrl") var meetingUrl: String?,
        @SerializedName("password") var password: String?
    )
}
