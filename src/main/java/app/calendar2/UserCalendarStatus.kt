package app.calendar2

import com.google.gson.annotations.SerializedName as JsonField

/**
 * All fields nullable; any missing key in the response leaves that field null.
 */
data class UserCalendarStatus(
    @field:JsonField("calendarEmail") val calendarEmail: String? = null,
    @field:JsonField("calendarProvider") val calendarProvider: String? = null,
    @field:JsonField("externalAccountSyncStatus") val externalAccountSyncStatus:  String? = null)
