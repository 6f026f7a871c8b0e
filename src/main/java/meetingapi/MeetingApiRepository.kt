/*
 * Every public method runs its requests inside call, which rethrows a Retrofit HttpException as
 * whatever apiMapper.mapHttpException returns and lets other exceptions through unchanged. Most
 * methods make one request. endMeeting chains two, getMeetingCode turns a mapped NOT_FOUND into
 * null, and getScheduledMeetings builds a local-day window that apiMapper formats before it maps
 * the reply.
 */
package meetingapi

import app.api.mapper.ApiMapper
import app.calendar2.CalendarSignUpConfirmation
import app.calendar2.ConnectImpersonateRequest
import app.calendar2.UserCalendarStatus
import app.meeting.ScheduledMeetingData
import calendar.signup.CalendarSignUpParams
import meeting.error.MeetingError.ErrorType
import meeting.error.MeetingHostException
import meeting3.MeetingParamsRequest
import net.evvotec.calendar.data.datasource.rest.CalendarApi
import net.evvotec.calendar.data.datasource.rest.FirebirdHostApi
import net.evvotec.calendar.data.datasource.rest.confirmSignUp
import net.evvotec.calendar.data.datasource.rest.connectImpersonateAccount
import net.evvotec.calendar.data.datasource.rest.endMeeting
import net.evvotec.calendar.data.datasource.rest.getActiveMeeting
import net.evvotec.calendar.data.datasource.rest.getCalendarSignUpUrl
import net.evvotec.calendar.data.datasource.rest.getMeetingInfo
import net.evvotec.calendar.data.datasource.rest.getScheduledMeetings
import net.evvotec.calendar.data.datasource.rest.getUserCalendarStatus
import net.evvotec.calendar.data.datasource.rest.isImpersonateAccountExist
import net.evvotec.calendar.data.datasource.rest.meetingStartWithParams
import retrofit2.HttpException
import java.util.Calendar

/**
 * The calendar's calls to the calendar service and the Firebird host API. HTTP failures reach the
 * caller as [ApiMapper.mapHttpException] maps them (a [MeetingHostException] with its error type).
 */
class MeetingApiRepository(
    private val calendarApi: CalendarApi,
    private val firebirdHostApi: FirebirdHostApi,
    private val apiMapper: ApiMapper
) {

    suspend fun connectImpersonateAccount(email: String): UserCalendarStatus = call {
        calendarApi.connectImpersonateAccount(ConnectImpersonateRequest(email))
    }

    /** The session id comes from the meeting's details, so those are fetched first. */
    suspend fun endMeeting(code: String) = call {
        // Missing data or a missing sessionId throws IllegalStateException; that is not an
        // HttpException, so call lets it out unmapped.
        val sessionId = firebirdHostApi.getMeetingInfo(code).data?.sessionId
            ?: throw IllegalStateException("no details for meeting $code")
        // Sent only once the lookup has produced a session id, with the fixed end status 3.
        firebirdHostApi.endMeeting(code, sessionId, MEETING_END_STATUS)
    }

    suspend fun createNewMeetingWithParamsCode(request: MeetingParamsRequest): String? = call {
        firebirdHostApi.meetingStartWithParams(request).data?.meetingCode
    }

    /** The code of the meeting the user hosts now; null when none is running. */
    suspend fun getMeetingCode(): String? = try {
        // The try wraps call, so the catch sees the already mapped exception; only NOT_FOUND
        // becomes null, and anything else, including non-HTTP errors, propagates.
        call { firebirdHostApi.getActiveMeeting().data?.meetingCode }
    } catch (e: MeetingHostException) {
        if (e.meetingError.type == ErrorType.NOT_FOUND) null else throw e
    }

    /** Today's meetings (from local midnight to the next), as the calendar lists them. */
    suspend fun getScheduledMeetings(): List<ScheduledMeetingData> = call {
        // Calendar.getInstance uses the device's default time zone, so zeroing these fields gives
        // local midnight today.
        val dayStart = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Cloning keeps dayStart intact. Adding one day rolls past month ends (day 31 becomes day
        // 1 of the next month), and on a daylight-saving change day the window lasts 23 or 25
        // hours.
        val dayEnd = (dayStart.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
        val meetings = firebirdHostApi.getScheduledMeetings(
            apiMapper.formatServerDate(dayStart.time), apiMapper.formatServerDate(dayEnd.time)
        ).data
        // When the data field is null, mapMeetings gets an empty list instead of failing.
        apiMapper.mapMeetings(meetings.orEmpty())
    }

    suspend fun confirmCalendarSignUp(params: CalendarSignUpParams) = call {
        calendarApi.confirmSignUp(CalendarSignUpConfirmation(params.state, params.code))
    }

    suspend fun getCalendarSignUpUrl(): String? = call { calendarApi.getCalendarSignUpUrl().url }

    suspend fun getUserCalendarStatus(): UserCalendarStatus? = call { calendarApi.getUserCalendarStatus() }

    suspend fun isImpersonateAccountExist(): Boolean = call { calendarApi.isImpersonateAccountExist() }

    /**
     * Because it is inline, the block may call suspend functions of the suspending caller; only
     * HttpException is mapped.
     */
    private inline fun <T> call(block: () -> T): T = try {
        block()
    } catch (e: HttpException) {
        throw apiMapper.mapHttpException(e)
    }

    private companion object {
        /** The status a host sends to end a meeting. */
        const val MEETING_END_STATUS = 3
    }
}
