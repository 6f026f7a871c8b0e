/*
 * Value holding a scheduled meeting's details: start time and duration, organizer and role flags,
 * join data, external-meeting fields and an optional attendee list.
 */
package app.meeting

data class ScheduledMeetingData(
    val meetingTitle: String?,
    val startTime: Long,
    val duration: Long,
    val organizer: String?,
    val isOrganizer: Boolean,
    val isPhoneCall: Boolean,
    val meetingUrl: String?,
    val externalEmail: String?,
    val externalMeetingType: ExternalMeetingType?,
    val meetingCode: String?,
    val meetingPassword: String?,
    val externalEventId: String?,
    val shortcut: String?,
    val attendees: List<AttendeeInfo>?
)
