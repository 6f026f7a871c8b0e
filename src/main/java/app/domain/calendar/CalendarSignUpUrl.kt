/*
 * Holds an optional URL that Gson reads from the JSON field connectionUrl, left null when absent.
 */
package app.domain.calendar

import com.google.gson.annotations.SerializedName

data class CalendarSignUpUrl(
    @SerializedName("connectionUrl") val url: String? = null
)
