/*
 * Both fields are nullable, so a missing field fails isSuccess; for example, videoroom "success"
 * with exists null gives false.
 */
package app.video

import com.google.gson.annotations.SerializedName

/**
 * Reply to a video-room request answered with "success", such as "exists"; it succeeds when the
 * request succeeded and the room exists.
 */
data class ResultAck(
    @SerializedName("videoroom") val videoroom: String?,
    @SerializedName("exists") val exists: Boolean?,
) {
    val isSuccess: Boolean
        get() = videoroom == "success" && exists == true
}
