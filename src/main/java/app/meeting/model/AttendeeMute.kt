package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Wire payload for one attendee's mute state; mute defaults to true when not given.
 */
data class AttendeeMute(
    @b_2("attendantId") val attendantId: String?,
    @b_2("mute") val mute: Boolean = true
)
