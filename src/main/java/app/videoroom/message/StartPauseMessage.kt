package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName as JsonField

/**
 * Janus VideoRoom START/PAUSE message
 */
class StartPauseMessage(pause: Boolean, pluginData: PluginData) :
    JanusMessage("message", pluginData) {

    /**
     * The body holds only the request name, with no room or feed.
     */
    class StartPauseBody(@JsonField("request") private val request: String)

    /**
     * True sends "pause" and false sends "start".
     */
    @JsonField("body")
    private val body = StartPauseBody(if (pause) "pause" else "start")

}
