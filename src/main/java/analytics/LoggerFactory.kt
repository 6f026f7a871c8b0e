/*
 * Supplies a new CalendarLogger on every get(). The private constructor makes create() the only
 * way to obtain the factory.
 */
package analytics

import app.calendar.Logger
import javax.inject.Provider

/**
 * Builds the calendar module's logger, which writes to the app's log.
 */
class LoggerFactory private constructor() : Provider<Logger> {
    override fun get(): Logger = CalendarLogger()

    companion object {
        @JvmStatic
        fun create(): LoggerFactory = LoggerFactory()
    }
}
