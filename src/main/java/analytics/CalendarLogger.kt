package analytics

import app.calendar.Logger
import app.logging.LogManager

/**
 * [Logger] implementation which forwards messages to [LogManager]
 */
class CalendarLogger : Logger {

    /**
     * Every message from the calendar module goes to this one logger, under the "Calendar"
     * category.
     */
    private val logger = LogManager.createLogger("CalendarLoggerImpl", "Calendar")

    override fun log(message: String) {
        logger.log(message)
    }
}
