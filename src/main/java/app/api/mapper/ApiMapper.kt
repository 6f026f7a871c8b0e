/*
 * Turns server responses into app models. Retrofit HTTP failures become MeetingHostException
 * values carrying a MeetingError, and ScheduledMeeting records become ScheduledMeetingData entries
 * for today. One shared date format, fixed to GMT, parses the server's start and end strings into
 * epoch milliseconds and formats dates sent back to the server. mapMeetings filters and converts
 * each record in one pass, using parseServerDate for times and the meeting-code pattern for access
 * codes.
 */
package app.api.mapper

import android.text.format.DateUtils
import app.meeting.AttendeeInfo
import app.meeting.ExternalMeetingType
import app.meeting.ScheduledMeetingData
import app.util.Patterns
import meeting.error.MeetingError
import meeting.error.MeetingError.ErrorType
import meeting.error.MeetingHostException
import meeting3.ScheduledMeeting
import retrofit2.HttpException
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ApiMapper {
    /**
     * Pattern Z reads and writes a numeric offset, so with the GMT zone formatServerDate always
     * writes +0000.
     */
    private val serverDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    @Throws(IOException::class)
    fun mapHttpException(e: HttpException): Exception = e.response()?.run {
        // A missing body becomes the text "null" here, which matches no case below.
        val bodyStr = errorBody()?.string().toString()

        // Status codes are checked before body text, so a 401 whose body says "No active meeting
        // found" still maps to NOT_AUTHORIZED.
        val error = when {
            code() == 401 -> MeetingError(ErrorType.NOT_AUTHORIZED)
            code() == 302 -> MeetingError(ErrorType.ALREADY_STARTED)
            bodyStr == "No active meeting found" -> MeetingError(ErrorType.NOT_FOUND)
            else -> MeetingError(ErrorType.SERVER_ERROR)
        }

        // The error is wrapped together with the response; if e carries no response, the elvis
        // after this block returns e unchanged.
        MeetingHostException(error, this)
    } ?: e

    fun mapMeetings(input: List<ScheduledMeeting>): List<ScheduledMeetingData> {
        val result = mutableListOf<ScheduledMeetingData>()
        for (item in input) {
            // A missing or unparseable time comes back as 0, which is not today, so such meetings
            // are dropped.
            val start = parseServerDate(item.startTime)
            val scheduledMeetingData = if (DateUtils.isToday(start)) {
                // An end of 0 counts as already past for meetings whose status is None, NotStarted
                // or absent.
                var end = parseServerDate(item.endTime)
                // Finished meetings and not running ones that already ended are skipped
                val isFinished = when (item.meetingProperties?.sessionStatus) {
                    "Archived" -> true
                    "Completed" -> true
                    "None", "NotStarted", null -> end < System.currentTimeMillis()
                    else -> false
                }
                val extAccessCode = item.meetingProperties?.accessCode
                val conferenceUrl = item.conferenceUrl
                val matcher = conferenceUrl?.let(Patterns.meetingCodePattern()::matcher)
                // A URL that matches the meeting-code pattern yields its first group; any other
                // URL is kept whole as the access code.
                val accessCode = if (matcher != null && matcher.matches()) {
                    try {
                        matcher.group(1)
                    } catch (ignored: Exception) {
                        null
                    }
                } else {
                    conferenceUrl
                }
                // A meeting is kept only if it is not finished and has an access code from either
                // the properties or the URL.
                if (!isFinished && (extAccessCode != null || accessCode != null)) {
                    val isOrg = item.isHost ?: false
                    val title = item.title
                    // Example: start 10:00 and end 11:00 give 3,600,000 ms; with no parseable end,
                    // the duration runs up to now.
                    val duration = when {
                        start <= 0 -> 0L
                        else -> (if (end > 0) end else System.currentTimeMillis()) - start
                    }
                    // Set only for meetings the user does not host: display name first, then
                    // email, else null.
                    val orgUserName = if (item.isHost != true) {
                        if (!item.host?.displayName.isNullOrBlank()) {
                            item.host?.displayName
                        } else if (!item.host?.email.isNullOrBlank()) {
                            item.host?.email
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    val isPhoneConference = item.meetingProperties?.type == "PhoneConference"
                    val orgEmail = item.host?.email
                    // Providers are matched case-insensitively, so "Zoom" and "ZOOM" both give
                    // ZOOM; unknown or null providers give OTHER.
                    val externalMeetingType =
                        when (item.conferenceProvider?.lowercase(Locale.US)) {
                            "anymeeting" -> ExternalMeetingType.ANYMEETING
                            "googlemeet" -> ExternalMeetingType.GOOGLE_MEET
                            "gomeet" -> ExternalMeetingType.ONLINE_MEETING
                            "microsoftteams" -> ExternalMeetingType.TEAMS
                            "zoom" -> ExternalMeetingType.ZOOM
                            "webex" -> ExternalMeetingType.WEBEX
                            "gotomeeting" -> ExternalMeetingType.GO_TO_MEETING
                            "univergebluemeet" -> ExternalMeetingType.BLUE_MEET
                            "bluejeans" -> ExternalMeetingType.BLUE_JEANS
                            else -> ExternalMeetingType.OTHER
                        }
                    ScheduledMeetingData(
                        title, start, duration, orgUserName, isOrg,
                        isPhoneConference, accessCode, orgEmail, externalMeetingType,
                        extAccessCode, item.meetingProperties?.password, item.externalEventId,
                        item.host?.shortcut,
                        item.attendees?.map { AttendeeInfo(it.email, it.name) }
                    )
                } else {
                    null
                }
            } else {
                null
            }

            // Null results (not today, finished, or without a code) are left out of the list.
            scheduledMeetingData?.run(result::add)
        }
        return result
    }

    /**
     * Always SERVER_ERROR, whatever the status code or body; returns e itself when it carries no
     * response.
     */
    fun mapServerException(e: HttpException): Exception = e.response()?.run {
        val error = MeetingError(ErrorType.SERVER_ERROR)
        MeetingHostException(error, this)
    } ?: e

    /**
     * Null input and a ParseException both give 0, which mapMeetings treats as an unknown time.
     */
    private fun parseServerDate(datetime: String?): Long = if (datetime == null) 0L else try {
        serverDateFormat.parse(datetime)?.time ?: 0L
    } catch (e: ParseException) {
        0L
    }

    fun formatServerDate(date: Date): String = serverDateFormat.format(date)
}
