/*
 * Holds the calendar module's event sink in one process-wide mutable slot, which stays null until
 * a host assigns it.
 */
package analytics

import app.calendar.EventSink

/** The calendar module's analytics, as the screen hosting it provides them. */
object AnalyticsProvider {

    /** Set by the calendar fragment from its host each time it attaches. */
    object Host {
        var instance: EventSink? = null
    }
}
