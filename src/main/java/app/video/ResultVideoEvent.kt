/*
 * Gson-mapped video room event that may report a start or pause, with an optional error code and
 * message.
 */
package app.video

import com.google.gson.annotations.SerializedName

data class ResultVideoEvent (
    @SerializedName("videoroom") val videoroom: String,
    @SerializedName("started") val started: String?,
    @SerializedName("paused") val paused: String?,

    @SerializedName("error_code") val errorCode: Int?,
    @SerializedName("error") val error: String?
)
