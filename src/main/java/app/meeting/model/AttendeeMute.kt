package app.meeting.model

import p3.b_2

/**
 * Wire payload for one attendee's mute state; mute defaults to true when not given.
 */
data class AttendeeMute(
    @b_2("attendantId") val attendantId: String?,
    @b_2("mute") val mute: Boolean = true
)
