package app.meeting.model

import p3.b_2

/**
 * Reports an attendee's video mute state, keyed by attendantId string.
 */
data class VideoUpdated(
    @b_2("attendantId") val attendantId: String,
    @b_2("isMuted") val isMuted: Boolean
)
