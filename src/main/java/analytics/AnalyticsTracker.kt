package analytics

import app.calendar.EventSink

/**
 * [EventSink] implementation which forwards events to [Analytics]
 */
class AnalyticsTracker: EventSink {

    override fun log(event: String, params: Map<String, String>?) {
        // Passed through Analytics.logEvent, so a repeat of the previous event name is dropped. A
        // null map sends only the common keys.
        Analytics.logEvent(event) {
            params?.forEach { (key, value) ->
                putString(key, value)
            }
        }
    }
}
