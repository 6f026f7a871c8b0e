package meeting

import app.domain.calendar.UserCalendarStatus
import app.meeting.model2.MeetingJoinInfo
import model.AttendantConnectionInfo
import java.io.IOException

/**
 * Calendar and meeting lookups as suspend functions (the Kotlin form of CalendarRepository.java,
 * whose Continuation methods Kotlin callers cannot call).
 */
interface CalendarRepository {

    /** Whether calendar permission is granted for the given calendar. */
    suspend fun checkCalendarPermission(calendarId: String?): Boolean

    suspend fun connectCalendar(calendarId: String?)

    suspend fun disconnectCalendar()

    suspend fun fetchCalendarInfo(calendarId: String?): UserCalendarStatus?

    suspend fun getCalendarAccountName(): String?

    suspend fun getCalendarSignUpUrl(): String?

    suspend fun getCurrentCalendarId(): String?

    @Throws(IOException::class)
    suspend fun getMeetingInfo(meetingId: String?): MeetingJoinInfo

    /** Join info looked up from a shortcut URL instead of a meeting id. */
    @Throws(IOException::class)
    suspend fun getMeetingInfoByShortcutUrl(url: String?): MeetingJoinInfo

    suspend fun getUserCalendarStatus(): UserCalendarStatus

    suspend fun isImpersonateAccountExist(): Boolean

    /** Schedules a meeting from four strings and two flags, giving the attendee connection info. */
    suspend fun scheduleMeeting(
        first: String?,
        second: String?,
        third: String?,
        firstFlag: Boolean,
        fourth: String?,
        secondFlag: Boolean
    ): AttendantConnectionInfo?

    suspend fun updateCalendarSettings(first: String?, second: String?)

    /** Whether the given token is still accepted. */
    suspend fun validateCalendarToken(token: String?): Boolean
}
