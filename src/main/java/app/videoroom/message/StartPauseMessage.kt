/*
 * Builds one request that either pauses or starts a handle.
 */
package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName

/**
 * Janus VideoRoom START/PAUSE message
 */
class StartPauseMessage(pause: Boolean, pluginData: PluginData) :
    JanusMessage("message", pluginData) {

    /**
     * Single-field body holding the request name.
     */
    class StartPauseBody(@SerializedName("request") private val request: String)

    /**
     * pause true sends "pause", false sends "start".
     */
    @SerializedName("body")
    private val body = StartPauseBody(if (pause) "pause" else "start")

}
