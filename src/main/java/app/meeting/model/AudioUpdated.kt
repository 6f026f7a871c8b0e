package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Reports whether an attendee muted their own audio.
 */
data class AudioUpdated(
    @b_2("attendantId") val attendantId: String,
    @b_2("isSelfMuted") val isSelfMuted: Boolean
)
