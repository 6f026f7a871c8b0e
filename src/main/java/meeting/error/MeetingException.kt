/*
 * Wraps a MeetingError as a throwable whose message is the error's toString.
 */
package meeting.error

class MeetingException(val meetingError: MeetingError) : Exception(meetingError.toString())
