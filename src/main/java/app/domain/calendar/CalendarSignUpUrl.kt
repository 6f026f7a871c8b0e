package app.domain.calendar

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Maps the connectionUrl JSON field to url; null when the field is absent.
 */
data class CalendarSignUpUrl(
    @JsonField("connectionUrl") val url: String? = null
)
