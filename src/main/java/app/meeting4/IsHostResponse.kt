package app.meeting4

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Whether the signed-in user hosts the asked meeting.
 */
data class IsHostResponse(
    @JsonField("isHost") val isHost: Boolean
)
