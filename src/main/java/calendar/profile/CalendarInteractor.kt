/*
 * Groups the calendar screen's backend operations as suspending calls beside two live channels:
 * the current meeting code and a stream of error events. Nullable returns, such as the sign-up
 * URL, a new meeting code or a calendar status, allow for a call that yields nothing.
 */
package calendar.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.calendar2.UserCalendarStatus
import app.meeting.ScheduledMeetingData
import app.util.event.Event
import calendar.signup.CalendarSignUpParams
import meeting.error.MeetingError
import meeting3.MeetingParamsRequest
import user.UserInfo

/**
 * The calendar screen's calls to the calendar service and the Firebird host API; errors that
 * need the user to sign in again are posted to [getState].
 */
interface CalendarInteractor {
    suspend fun connectImpersonateAccount(email: String): UserCalendarStatus?
    suspend fun endMeeting(code: String?): Boolean
    suspend fun createNewMeetingWithParamsCode(request: MeetingParamsRequest): String?
    val getMeetingCode: LiveData<String?>
    suspend fun checkActiveMeeting()
    suspend fun getScheduledMeetings(): List<ScheduledMeetingData>
    suspend fun confirmCalendarSignUp(params: CalendarSignUpParams)
    suspend fun getCalendarSignUpUrl(): String?
    suspend fun getUserCalendarStatus(): UserCalendarStatus?
    suspend fun getUserInfo(): UserInfo?
    suspend fun isImpersonateAccountExist(): Boolean
    /**
     * A mutable LiveData of one-shot Event wrappers, so each error is handled once.
     */
    val getState: MutableLiveData<Event<MeetingError>>
}
