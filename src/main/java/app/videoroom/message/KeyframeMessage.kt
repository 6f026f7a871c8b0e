package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName as JsonField

/**
 * Janus VideoRoom KEYFRAME message
 */
class KeyframeMessage(pluginData: PluginData) : JanusMessage("message", pluginData) {

    /**
     * Sent as a "configure" request whose only extra field is keyframe.
     */
    class KeyframeBody(
        @JsonField("request") private val request: String,
        @JsonField("keyframe") private val keyframe: Boolean
    )

    /**
     * Keyframe is always true; this message has no other settings.
     */
    @JsonField("body")
    private val body = KeyframeBody("configure", true)

}
