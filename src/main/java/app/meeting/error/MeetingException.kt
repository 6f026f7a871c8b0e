/*
 * A Retrofit HttpException built from the response and carrying a MeetingError, plus a companion
 * array of fixed server message strings.
 */
package app.meeting.error

import retrofit2.HttpException
import retrofit2.Response

data class MeetingException(val meetingError: MeetingError, private val response: Response<*>) : HttpException(response) {
    companion object {
        /**
         * Lives in the companion object, so callers read it as MeetingException.MESSAGES without
         * an instance.
         */
        val MESSAGES = arrayOf("Meeting session not found", "Unable to find event creator user", "No presentation invitation" + "associated with session id", "error getting meeting via shortcut")
    }
}
