package app.video

import com.google.gson.annotations.SerializedName

/**
 * Reply to a video-room join: event "joined" with the publisher id for a publisher, "attached"
 * for a subscriber; errorCode and reason are set when the join failed.
 */
data class ResultJoinRoom(
    @SerializedName("videoroom") val event: String?,
    @SerializedName("room") val room: Long?,
    @SerializedName("id") val publisherId: Long?,
    @SerializedName("error_code") val errorCode: Int?,
    @SerializedName("error") val reason: String?,
)
