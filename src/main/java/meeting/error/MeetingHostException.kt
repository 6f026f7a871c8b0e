/*
 * Pairs a MeetingError with the Retrofit response that the HttpException is built from.
 */
package meeting.error

import retrofit2.HttpException
import retrofit2.Response

data class MeetingHostException(val meetingError: MeetingError, val response: Response<*>) : HttpException(response)
