/*
 * Builds a Janus "message" that places a call. It serializes the session description under "jsep"
 * and, under "body", the target uri, the headers, reinvites set to auto-accept and the "call"
 * request.
 */
package app.signaling.janus

import com.google.gson.annotations.SerializedName
import janus.message.JanusMessage
import janus.PluginData
import org.webrtc.SessionDescription

class CallMessage(
    sdp: SessionDescription,
    uri: String,
    headers: Map<String, String>,
    pluginData: PluginData
) : JanusMessage("message", pluginData) {
    @SerializedName("jsep")
    private val jsep: JSEP = JSEP(sdp)

    @SerializedName("body")
    private val body: CallBody = CallBody(uri, true, headers)

    class CallBody(
            @SerializedName("uri") val uri: String,
            @SerializedName("autoacceptReinvites") val autoAcceptReinvites: Boolean,
            @SerializedName("headers") val headers: Map<String, String>,
            @SerializedName("request") val request: String? = "call"
    )

}
