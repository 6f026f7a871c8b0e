package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * One changed attendee property; value is untyped, so readers must check its type.
 */
data class AttendeePartialProperty(
    @b_2("attendantId") val attendantId: String,
    @b_2("propName") val type: String,
    @b_2("propValue") val value: Any,
    @b_2("screenName") val screenName: String?
)
