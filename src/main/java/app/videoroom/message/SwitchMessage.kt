/*
 * Builds a switch request that points an existing subscription at another feed.
 */
package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName

/**
 * Janus VideoRoom SWITCH message
 */
class SwitchMessage(feedId: Long, pluginData: PluginData) :
    JanusMessage("message", pluginData) {

    /**
     * Gson writes these four fields under the annotated keys.
     */
    class SwitchBody(
        @SerializedName("request") private val request: String,
        @SerializedName("feed") private val feedId: Long,
        @SerializedName("substream") private val substream: Int,
        @SerializedName("temporal") private val temporal: Int
    )

    /**
     * Substream and temporal are fixed at 2, matching JoinSubscriberMessage.
     */
    @SerializedName("body")
    private val body = SwitchBody("switch", feedId, 2, 2)

}
