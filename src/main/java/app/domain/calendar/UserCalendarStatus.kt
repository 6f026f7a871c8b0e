/*
 * Gson model pairing an optional calendar email with an optional provider name, each null when
 * missing.
 */
package app.domain.calendar

import com.google.gson.annotations.SerializedName

data class UserCalendarStatus(
    @SerializedName("calendarEmail") val calendarEmail: String? = null,
    @SerializedName("calendarProvider") val calendarProvider: String? = null
)
