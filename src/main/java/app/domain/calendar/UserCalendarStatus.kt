package app.domain.calendar

import app.json.JsonField

/**
 * Both fields default to null, so a response missing either still deserializes.
 */
data class UserCalendarStatus(
    @JsonField("calendarEmail") val calendarEmail: String? = null,
    @JsonField("calendarProvider") val calendarProvider: String? = null
)
