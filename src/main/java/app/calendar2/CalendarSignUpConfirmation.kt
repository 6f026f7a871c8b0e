package app.calendar2

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Both fields default to null so the JSON reader can build an empty instance.
 */
data class CalendarSignUpConfirmation(
    @field:JsonField("state") val state: String? = null,
    @field:JsonField("code") val code: String? = null)
