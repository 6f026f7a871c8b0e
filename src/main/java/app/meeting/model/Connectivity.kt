package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Per-channel connection states as strings; any may be null.
 */
data class Connectivity(
    @b_2("iceConnectionState") val iceConnectionState: String?,
    @b_2("fsState") val fsState: String?,
    @b_2("socketState") val socketState: String?,
    @b_2("pstnState") val pstnState: String?
)
