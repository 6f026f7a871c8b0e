package app.domain.calendar

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Both fields default to null, so a response missing either still deserializes.
 */
data class UserCalendarStatus(
    @JsonField("calendarEmail") val calendarEmail: String? = null,
    @JsonField("calendarProvider") val calendarProvider: String? = null
)
