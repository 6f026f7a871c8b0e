package app.signaling.janus

import com.google.gson.annotations.SerializedName as JsonField
import janus.message.JanusMessage
import janus.PluginData
import org.webrtc.SessionDescription

class CallMessage(
    sdp: SessionDescription,
    uri: String,
    headers: Map<String, String>,
    pluginData: PluginData
) : JanusMessage("message", pluginData) {
    /**
     * Serialized alongside the body so the remote side receives this SDP with the call request.
     */
    @JsonField("jsep")
    private val jsep: JSEP = JSEP(sdp)

    @JsonField("body")
    private val body: CallBody = CallBody(uri, true, headers)

    class CallBody(
            @JsonField("uri") val uri: String,
            @JsonField("autoacceptReinvites") val autoAcceptReinvites: Boolean,
            @JsonField("headers") val headers: Map<String, String>,
            @JsonField("request") val request: String? = "call"
    )

}
