package meeting3

import com.google.gson.annotations.SerializedName as b_2

/**
 * Every field is nullable, including isHost, so a missing value stays null instead of being read
 * as false.
 */
data class ScheduledMeeting(
    @b_2("externalEventId") var externalEventId: String?,
    @b_2("title") var title: String?,
    @b_2("location") var location: String?,
    @b_2("conferenceProvider") var conferenceProvider: String?,
    @b_2("conferenceUrl") var conferenceUrl: String?,
    @b_2("startTime") var startTime: String?,
    @b_2("endTime") var endTime: String?,
    @b_2("isHost") var isHost: Boolean?,
    @b_2("host") var host: ScheduledMeetingHost?,
    @b_2("attendees") var attendees: List<ScheduledMeetingAttendee>?,
    @b_2("meetingProperties") var meetingProperties: ScheduledMeetingProperties?
) {
    /**
     * The JSON key "name" maps to displayName here.
     */
    data class ScheduledMeetingHost(
        @b_2("email") var email: String?,
        @b_2("name") var displayName: String?,
        @b_2("shortcut") var shortcut: String?
    )

    data class ScheduledMeetingAttendee(
        @b_2("email") var email: String?,
        @b_2("name") var name: String?
    )

    /**
     * Holds the access code and password as plain strings.
     */
    data class ScheduledMeetingProperties(
        @b_2("accessCode") var accessCode: String?,
        @b_2("type") var type: String?,
        @b_2("sessionStatus") var sessionStatus: String?,
        @b_2("meetingUrl") var meetingUrl: String?,
        @b_2("password") var password: String?
    )
}
