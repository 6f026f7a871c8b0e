/*
 * Gson payload carrying one attendee property; JSON keys propName and propValue map to type and
 * value.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class AttendeePartialProperty(
    @SerializedName("attendantId") val attendantId: String,
    @SerializedName("propName") val type: String,
    @SerializedName("propValue") val value: Any,
    @SerializedName("screenName") val screenName: String?
)
