/*
 * Gson-mapped reply to a video room configure request; video codec and error fields are nullable
 * for replies lacking them.
 */
package app.video

import com.google.gson.annotations.SerializedName

data class ResultConfigureRoom (
    @SerializedName("videoroom") val videoroom: String,
    @SerializedName("configured") val configured: String,
    @SerializedName("room") val room: Long,
    @SerializedName("video_codec") val videoCodec: String?,
    @SerializedName("error_code") val errorCode: Int?,
    @SerializedName("error") val error: String?
)
