/*
 * Gson payload reporting whether an attendee, by id, muted their own audio.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class AudioUpdated(
    @SerializedName("attendantId") val attendantId: String,
    @SerializedName("isSelfMuted") val isSelfMuted: Boolean
)
