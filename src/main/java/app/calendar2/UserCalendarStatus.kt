/*
 * Holds a calendar's email, provider and external sync status, each nullable, which Gson maps from
 * the JSON keys of the same names.
 */
package app.calendar2

import com.google.gson.annotations.SerializedName

data class UserCalendarStatus(
    @field:SerializedName("calendarEmail") val calendarEmail: String? = null,
    @field:SerializedName("calendarProvider") val calendarProvider: String? = null,
    @field:SerializedName("externalAccountSyncStatus") val externalAccountSyncStatus:  String? = null)
