/*
 * Forwards log messages to the logger given to setLogger, and discards messages sent before then.
 */
package app.calendar4

import app.calendar.Logger

object CalendarConfigurator {
    private var logger: Logger? = null
    fun log(message: String) {
        logger?.log(message)
    }

    fun setLogger(calendarLogger: Logger) {
        this.logger = calendarLogger
    }
}
