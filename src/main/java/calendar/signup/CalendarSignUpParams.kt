package calendar.signup

/**
 * What the calendar provider hands back after the user connects a calendar: the sign-up's state
 * and its authorization code.
 */
data class CalendarSignUpParams(
    val state: String,
    val code: String
)
