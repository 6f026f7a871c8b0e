/*
 * Keeps the home panes unaware of the fragment: they call these two methods and the home fragment
 * acts on them.
 */
package home

/**
 * The home screen's actions that its panes (the meeting-room card, the calendar header) hand up
 * to the home fragment: start the own meeting once permissions are granted, or open the join form.
 */
interface HomeCallbacks {
    fun requestPermissions()

    fun navigateToJoinMeeting()
}
