/*
 * Supplies the calendar's EventSink as a new AnalyticsTracker on every get(). The private
 * constructor leaves create() as the only way to obtain a factory.
 */
package analytics

import app.calendar.EventSink
import javax.inject.Provider

/**
 * Builds the calendar module's analytics sink, which forwards to the app's analytics.
 */
class EventSinkFactory private constructor() : Provider<EventSink> {
    override fun get(): EventSink = AnalyticsTracker()

    companion object {
        @JvmStatic
        fun create(): EventSinkFactory = EventSinkFactory()
    }
}
