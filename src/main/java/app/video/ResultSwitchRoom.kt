/*
 * Gson-mapped reply to a video room switch: the room id plus optional error code and message.
 */
package app.video

import com.google.gson.annotations.SerializedName

data class ResultSwitchRoom (
    @SerializedName("videoroom") val videoroom: String,
    @SerializedName("switched") val switched: String,
    @SerializedName("room") val room: Long,
    @SerializedName("error_code") val errorCode: Int?,
    @SerializedName("error") val error: String?
)
