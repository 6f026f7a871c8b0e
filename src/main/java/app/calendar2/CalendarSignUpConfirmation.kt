/*
 * Holds the state and code strings that Gson maps from the matching JSON keys.
 */
package app.calendar2

import com.google.gson.annotations.SerializedName

data class CalendarSignUpConfirmation(
    @field:SerializedName("state") val state: String? = null,
    @field:SerializedName("code") val code: String? = null)
