package meeting

import app.domain.calendar.UserCalendarStatus
import app.meeting.model2.MeetingJoinInfo
import model.AttendantConnectionInfo

/**
 * Meeting and calendar calls to the REST back ends. Kotlin form of the Java interface, whose
 * Continuation members Kotlin can neither override nor call as suspend functions.
 */
interface CalendarRepository {

    /** Creates a meeting for the signed-in host and resumes with its code. */
    suspend fun createNewMeetingCode(): String

    /** False when the meeting is already running. */
    suspend fun startNewMeeting(token: String): Boolean

    suspend fun fetchCalendarInfo(email: String): UserCalendarStatus

    suspend fun endMeeting(eventId: String)

    /** The host's running meeting, null when there is none. */
    suspend fun getActiveMeetingCode(): String?

    suspend fun disconnectCalendar()

    suspend fun getCalendarSignUpUrl(): String?

    suspend fun getMeetingInfoByShortcutUrl(meetingCode: String): MeetingJoinInfo

    suspend fun getUserCalendarStatus(): UserCalendarStatus

    suspend fun isImpersonateAccountExist(): Boolean

    suspend fun updateCalendarSettings(eventId: String, title: String)

    suspend fun getIsMeetingHost(eventId: String): Boolean

    suspend fun addAttendee(
        eventId: String,
        code: String,
        email: String,
        isOrganizer: Boolean,
        passcode: String,
        isVerify: Boolean
    ): AttendantConnectionInfo

    suspend fun getMeetingInfoByCode(eventId: String): MeetingJoinInfo
}
