/*
 * Builds a keyframe request, sent as a configure request with a keyframe flag.
 */
package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName

/**
 * Janus VideoRoom KEYFRAME message
 */
class KeyframeMessage(pluginData: PluginData) : JanusMessage("message", pluginData) {

    /**
     * Holds only the request name and flag.
     */
    class KeyframeBody(
        @SerializedName("request") private val request: String,
        @SerializedName("keyframe") private val keyframe: Boolean
    )

    /**
     * Request stays "configure"; keyframe is always true.
     */
    @SerializedName("body")
    private val body = KeyframeBody("configure", true)

}
