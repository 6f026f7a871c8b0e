package app.meeting4

import com.google.gson.annotations.SerializedName

/**
 * Whether the signed-in user hosts the asked meeting.
 */
data class IsHostResponse(
    @SerializedName("isHost") val isHost: Boolean
)
