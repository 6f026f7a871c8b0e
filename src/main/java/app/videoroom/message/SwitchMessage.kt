package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName as JsonField

/**
 * Janus VideoRoom SWITCH message
 */
class SwitchMessage(feedId: Long, pluginData: PluginData) :
    JanusMessage("message", pluginData) {

    /**
     * Changes the subscribed feed while keeping the same handle.
     */
    class SwitchBody(
        @JsonField("request") private val request: String,
        @JsonField("feed") private val feedId: Long,
        @JsonField("substream") private val substream: Int,
        @JsonField("temporal") private val temporal: Int
    )

    /**
     * Substream and temporal are fixed at 2, the same layers a new subscriber join requests.
     */
    @JsonField("body")
    private val body = SwitchBody("switch", feedId, 2, 2)

}
