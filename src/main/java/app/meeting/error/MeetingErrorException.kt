/*
 * The message is MeetingError's data-class toString, e.g. "MeetingError(type=FULL, message=null)".
 */
package app.meeting.error

class MeetingErrorException(meetingError: MeetingError) : Exception(meetingError.toString())
