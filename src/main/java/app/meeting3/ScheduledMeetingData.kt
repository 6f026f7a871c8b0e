package app.meeting3

import app.meeting.AttendeeInfo
import app.meeting.ExternalMeetingType
import java.io.Serializable

/**
 * Serializable so a scheduled meeting can be passed whole between components; startTime and
 * duration are plain longs whose unit the class does not fix.
 */
data class ScheduledMeetingData(private val isStarted: Boolean,
                                private val canBeStarted: Boolean,
                                private val meetingTitle: String?,
                                private val startTime: Long,
                                private val duration: Long,
                                private val organizer: String?,
                                private val isOrganizer: Boolean,
                                private val isPhoneCall: Boolean,
                                private val meetingUrl: String?,
                                private val externalEmail: String?,
                                private val externalMeetingType: ExternalMeetingType?,
                                private val meetingCode: String?,
                                private val meetingPassword: String?,
                                private val externalEventId: String?,
                                private val shortcut: String?,
                                private val attendees: List<AttendeeInfo>?) : Serializable {

    /**
     * Null when no attendee list was supplied, which is distinct from an empty list.
     */
    fun getAttendees() = attendees

    /**
     * Independent of isStarted; both flags come from the caller and are not checked against each
     * other.
     */
    fun isCanBeStarted() = canBeStarted

    fun getDuration() = duration

    fun getExternalEventId() = externalEventId

    fun getExternalMeetingType() = externalMeetingType

    fun getMeetingCode() = meetingCode

    fun getMeetingPassword() = meetingPassword

    fun getMeetingTitle() = meetingTitle

    fun getMeetingUrl() = meetingUrl

    fun getOrganizer() = organizer

    fun getShortcut() = shortcut

    fun getStartTime() = startTime

    fun isOrganizer() = isOrganizer

    fun isPhoneCall() = isPhoneCall

    fun isStarted() = isStarted
}
