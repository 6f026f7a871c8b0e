/*
 * A Janus trickle message that carries one ICE candidate, built from its SDP line, mid and m-line
 * index.
 */
package janus.message

import janus.plugin.Candidate
import janus.PluginData
import com.google.gson.annotations.SerializedName

class JanusTrickleMessage(
    sdp: String,
    sdpMid: String,
    sdpMLineIndex: Int,
    pluginData: PluginData,
) : JanusMessage(
    event = "trickle",
    pluginData,
) {
    /**
     * The SDP string is sent in the candidate's "candidate" field.
     */
    @SerializedName("candidate")
    private val candidate = Candidate(
        candidate = sdp,
        sdpMid = sdpMid,
        sdpMLineIndex = sdpMLineIndex,
        null,
    )
}
