/*
 * Wraps one attendant id; the property attendantID maps to the JSON key attendantId.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class AttendantId (
    @SerializedName("attendantId") val attendantID: String
)
