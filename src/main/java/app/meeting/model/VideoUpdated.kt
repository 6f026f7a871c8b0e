/*
 * Gson payload reporting an attendee id and whether its video is muted.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class VideoUpdated(
    @SerializedName("attendantId") val attendantId: String,
    @SerializedName("isMuted") val isMuted: Boolean
)
