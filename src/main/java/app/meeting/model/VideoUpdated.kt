package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Reports an attendee's video mute state, keyed by attendantId string.
 */
data class VideoUpdated(
    @b_2("attendantId") val attendantId: String,
    @b_2("isMuted") val isMuted: Boolean
)
