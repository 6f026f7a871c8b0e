/*
 * Single sink for named analytics events with optional string parameters.
 */
package app.calendar

/**
 * Receives the calendar module's analytics events.
 */
interface EventSink {
    fun log(event: String, params: Map<String, String>?)
}
