/*
 * Gson-mapped start or pause reply; either field may be null.
 */
package app.video

import com.google.gson.annotations.SerializedName

data class ResultStartPause (
    @SerializedName("paused") val paused: String?,
    @SerializedName("started") val started: String?
)
