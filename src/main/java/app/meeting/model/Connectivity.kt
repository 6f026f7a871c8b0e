/*
 * Gson model of four separate connection states, each left null when its key is absent.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class Connectivity(
    @SerializedName("iceConnectionState") val iceConnectionState: String?,
    @SerializedName("fsState") val fsState: String?,
    @SerializedName("socketState") val socketState: String?,
    @SerializedName("pstnState") val pstnState: String?
)
