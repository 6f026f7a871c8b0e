/*
 * Gson-mapped attendee entry with a required, non-null email and name.
 */
package meeting3

import com.google.gson.annotations.SerializedName

data class MeetingParamsAttendeeRequest(
    @SerializedName("email") val email: String,
    @SerializedName("name") val name: String
)
