package call.audio

import app.domain.calendar.ConnectImpersonateRequest
import app.domain.calendar.UserCalendarStatus
import app.meeting.error.AttendantException
import app.meeting.error.MeetingError
import app.meeting.error.MeetingError.MeetingErrorType
import app.meeting.error.MeetingHostException
import app.meeting.model2.MeetingJoinInfo
import app.meeting.rtc.parseJsonOrNull
import app.meeting4.AttendantInfo
import app.meeting4.IsHostResponse
import app.meeting4.MeetingInfo
import audio.MeetingMapper
import meeting.CalendarRepository
import model.AttendantConnectionInfo
import net.evvotec.anymeeting.data.datasource.rest.CalendarApi
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi
import net.evvotec.anymeeting.data.datasource.rest.FirebirdHostApi
import net.evvotec.anymeeting.data.datasource.rest.addAttendee
import net.evvotec.anymeeting.data.datasource.rest.addAttendeeHashed
import net.evvotec.anymeeting.data.datasource.rest.connectImpersonateAccount
import net.evvotec.anymeeting.data.datasource.rest.disconnectCalendar
import net.evvotec.anymeeting.data.datasource.rest.endMeeting
import net.evvotec.anymeeting.data.datasource.rest.getActiveMeeting
import net.evvotec.anymeeting.data.datasource.rest.getCalendarSignUpUrl
import net.evvotec.anymeeting.data.datasource.rest.getIsHost
import net.evvotec.anymeeting.data.datasource.rest.getMeetingInfo
import net.evvotec.anymeeting.data.datasource.rest.getMeetingInfoByShortcutUrl
import net.evvotec.anymeeting.data.datasource.rest.getUserCalendarStatus
import net.evvotec.anymeeting.data.datasource.rest.isImpersonateAccountExist
import net.evvotec.anymeeting.data.datasource.rest.meetingQuickStart
import net.evvotec.anymeeting.data.datasource.rest.meetingStart
import net.evvotec.anymeeting.data.datasource.rest.setMeetingTitle
import retrofit2.HttpException

class MeetingApiRepository(
    private val firebirdApi: FirebirdApi,
    private val firebirdHostApi: FirebirdHostApi,
    private val calendarApi: CalendarApi,
    private val mapper: MeetingMapper
) : CalendarRepository {

    /**
     * Non-HTTP exceptions, including a ClassCastException when data is not a String, propagate
     * unmapped.
     */
    override suspend fun createNewMeetingCode(): String =
        try {
            val response = firebirdHostApi.meetingQuickStart()
            response.data as String
        } catch (e: HttpException) {
            throw mapper.mapServerError(e)
        }

    override suspend fun startNewMeeting(token: String): Boolean =
        try {
            firebirdHostApi.meetingStart(token)
            true
        } catch (e: HttpException) {
            val error = mapper.mapServerError(e)
            // A meeting that is already running is reported as "not started" instead of failing
            if ((error as? MeetingHostException)?.meetingError?.type == MeetingErrorType.ALREADY_STARTED) {
                false
            } else {
                throw error
            }
        }


    /**
     * No HTTP error mapping here, so failures reach the caller as raw exceptions.
     */
    override suspend fun fetchCalendarInfo(email: String): UserCalendarStatus =
        calendarApi.connectImpersonateAccount(ConnectImpersonateRequest(email))

    override suspend fun endMeeting(eventId: String) {
        // The session id is not passed in, so meeting info is fetched first; any failure in either
        // call is only logged and the meeting may stay open.
        try {
            val response = firebirdHostApi.getMeetingInfo(eventId)
            val meetingInfo = response.data as MeetingInfo
            firebirdHostApi.endMeeting(meetingId = eventId, sessionId = meetingInfo.sessionId, meetingEndStatus = 3)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override suspend fun getActiveMeetingCode(): String? =
        try {
            val response = firebirdHostApi.getActiveMeeting()
            (response.data as MeetingInfo).meetingCode
        } catch (e: HttpException) {
            // A 404 means no meeting is currently active and maps to null; every other HTTP
            // failure is converted and rethrown.
            if (e.code() == 404) null else throw mapper.mapServerError(e)
        }

    override suspend fun disconnectCalendar() {
        try {
            calendarApi.disconnectCalendar()
        } catch (e: HttpException) {
            throw mapper.mapGenericError(e)
        }
    }

    override suspend fun getCalendarSignUpUrl(): String? {
        try {
            return calendarApi.getCalendarSignUpUrl().url
        } catch (e: HttpException) {
            throw mapper.mapGenericError(e)
        }
    }

    override suspend fun getMeetingInfoByShortcutUrl(meetingCode: String): MeetingJoinInfo =
        try {
            // This endpoint returns the meeting directly, while getMeetingInfo wraps it in data.
            val meeting = firebirdApi.getMeetingInfoByShortcutUrl(meetingCode) as MeetingInfo
            mapper.mapMeeting(meeting)
        } catch (e: HttpException) {
            throw mapper.mapHttpError(e)
        }

    /**
     * Never throws: any failure, not just HTTP ones, returns a default UserCalendarStatus.
     */
    override suspend fun getUserCalendarStatus(): UserCalendarStatus =
        try {
            calendarApi.getUserCalendarStatus()
        } catch (e: Exception) {
            e.printStackTrace()
            UserCalendarStatus()
        }

    override suspend fun isImpersonateAccountExist(): Boolean =
        try {
            calendarApi.isImpersonateAccountExist()
        } catch (e: HttpException) {
            throw mapper.mapGenericError(e)
        }

    /**
     * Not wrapped in try, so an HttpException reaches the caller unmapped.
     */
    override suspend fun updateCalendarSettings(eventId: String, title: String) {
        // eventId is passed as both the meeting id and the meeting code.
        firebirdHostApi.setMeetingTitle(meetingId = eventId, meetingCode = eventId, title = title)
    }

    override suspend fun getIsMeetingHost(eventId: String): Boolean =
        try {
            val response = firebirdHostApi.getIsHost(eventId)
            (response.data as IsHostResponse).isHost
        } catch (e: HttpException) {
            // 401 and 404 both mean "not host" here rather than an error, so callers get false for
            // unauthenticated users or unknown events.
            when (e.code()) {
                401, 404 -> false
                else -> throw mapper.mapHttpError(e)
            }
        }

    override suspend fun addAttendee(
        eventId: String,
        code: String,
        email: String,
        isOrganizer: Boolean,
        passcode: String,
        isVerify: Boolean
    ): AttendantConnectionInfo {
        try {
            // Organizers join through the host API without a passcode; otherwise isVerify chooses
            // the hashed-passcode endpoint over the plain one.
            val response = when {
                isOrganizer -> firebirdHostApi.addAttendee(eventId, code, email)
                isVerify -> firebirdApi.addAttendeeHashed(eventId, code, email, passcode)
                else -> firebirdApi.addAttendee(eventId, code, email, passcode)
            }
            return mapper.mapMeetingInfo(response as AttendantInfo)
        } catch (e: HttpException) {
            // Without a raw response there is no error body to classify, so the original
            // HttpException is rethrown unchanged.
            val response = e.response() ?: throw e
            // Missing body, non-JSON body or absent "message" leaves message null;
            // message.toString() then yields "null", which falls through to SERVER_ERROR.
            val message = response.errorBody()?.string()?.let { parseJsonOrNull(it) }?.optString("message")
            val error = AttendantException(
                MeetingError(
                    type = when (message.toString()) {
                        "already logged in" -> MeetingErrorType.EMAIL_LOGGED_IN
                        "bad event password" -> MeetingErrorType.SECURED_MEETING_PASSWORD_INVALID
                        "email is invalid" -> MeetingErrorType.EMAIL_INVALID
                        else -> MeetingErrorType.SERVER_ERROR
                    },
                    null
                ),
                response
            )
            throw error
        }
    }

    override suspend fun getMeetingInfoByCode(eventId: String): MeetingJoinInfo =
        try {
            val response = firebirdApi.getMeetingInfo(eventId)
            val meeting = response.data as MeetingInfo
            mapper.mapMeeting(meeting)
        } catch (e: HttpException) {
            throw mapper.mapHttpError(e)
        }
}
