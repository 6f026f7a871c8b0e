package host

/** The calendar list's requests to its host screen. */
interface CalendarEventListener {
    /** Join or start the meeting at this link. */
    fun onStartMeeting(meetingUrl: String)

    /** The calendar service refused the user's token. */
    fun onAuthError()
}
