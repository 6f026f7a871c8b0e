/*
 * Wraps a single URL that Gson maps from the JSON key connectionUrl.
 */
package app.calendar2

import com.google.gson.annotations.SerializedName

data class CalendarSignUpUrl @JvmOverloads constructor(
    @field:SerializedName("connectionUrl") val url: String? = null)
