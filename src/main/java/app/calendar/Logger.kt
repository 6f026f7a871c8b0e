/*
 * Single-method sink for the calendar module's plain-text log lines.
 */
package app.calendar

/**
 * Receives the calendar module's log messages.
 */
interface Logger {
    fun log(message: String)
}
