package meeting3

import com.google.gson.annotations.SerializedName as b_2

/**
 * Both email and name are required and non-null for each attendee.
 */
data class MeetingParamsAttendeeRequest(
    @b_2("email") val email: String,
    @b_2("name") val name: String
)
