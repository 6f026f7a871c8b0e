package app.attendee

/**
 * Counts shown on the attendees tab: pending join requests and attendees in the meeting.
 */
data class AttendeeCountState(
    val requestCount: Int,
    val attendeeCount: Int,
    val isLoading: Boolean
)
