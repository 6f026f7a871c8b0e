/*
 * A Retrofit HttpException built from the response that also carries a MeetingError.
 */
package app.meeting.error

import retrofit2.HttpException
import retrofit2.Response

data class AttendantException(val meetingError: MeetingError, private val response: Response<*>) : HttpException(response)
