/*
 * Builds a Janus "message" that carries a new session description under "jsep" and a body holding
 * only the "update" request, with the plugin data passed to the base message.
 */
package app.signaling.janus

import com.google.gson.annotations.SerializedName
import janus.message.JanusMessage
import janus.PluginData
import org.webrtc.SessionDescription

class UpdateMessage(
    sdp: SessionDescription,
    pluginData: PluginData
) : JanusMessage("message", pluginData) {
    @SerializedName("jsep")
    private val jsep: JSEP = JSEP(sdp)

    @SerializedName("body")
    private val body: UpdateBody = UpdateBody()

    class UpdateBody(
        @SerializedName("request") val request: String? = "update"
    )

}
