package app.meeting3

import app.meeting.AttendeeInfo
import app.meeting.ExternalMeetingType
import java.io.Serializable

/**
 * Serializable so a scheduled meeting can be passed whole between components; startTime and
 * duration are plain longs whose unit the class does not fix. attendees is null when no attendee
 * list was supplied, which is distinct from an empty list. canBeStarted is independent of
 * isStarted; both flags come from the caller and are not checked against each other.
 */
data class ScheduledMeetingData(val isStarted: Boolean,
                                val canBeStarted: Boolean,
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
                                val attendees: List<AttendeeInfo>?) : Serializable
