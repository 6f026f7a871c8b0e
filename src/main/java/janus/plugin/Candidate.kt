package janus.plugin

import com.google.gson.annotations.SerializedName

/**
 * An ICE candidate in Janus trickle form; Gson leaves null fields out, so a candidate without a
 * completed flag goes out without that key.
 */
data class Candidate(
    @SerializedName("candidate") val candidate: String?,
    @SerializedName("sdpMid") val sdpMid: String?,
    @SerializedName("sdpMLineIndex") val sdpMLineIndex: Int?,
    @SerializedName("completed") val completed: Boolean?,
)
