package host

import android.net.Uri

/** What a host can ask of the calendar list. */
interface CalendarActionListener {
    /** Confirms a calendar sign-up from its return link. */
    fun handleUri(uri: Uri?)
}
