package app.signaling.janus

import com.google.gson.annotations.SerializedName as JsonField
import janus.message.JanusMessage
import janus.PluginData
import org.webrtc.SessionDescription

class UpdateMessage(
    sdp: SessionDescription,
    pluginData: PluginData
) : JanusMessage("message", pluginData) {
    /**
     * Carries the renegotiated SDP; the body holds nothing but the request name.
     */
    @JsonField("jsep")
    private val jsep: JSEP = JSEP(sdp)

    @JsonField("body")
    private val body: UpdateBody = UpdateBody()

    class UpdateBody(
        @JsonField("request") val request: String? = "update"
    )

}
