/*
 * Builds a start request for a room, carrying a JSEP that Gson serializes beside the body.
 */
package app.videoroom.message

import app.signaling.janus.JSEP as Jsep
import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName

/**
 * Janus VideoRoom START message
 */
class StartMessage(roomId: Long, @SerializedName("jsep") private val jsep: Jsep, pluginData: PluginData) :
    JanusMessage("message", pluginData) {

    /**
     * Only the request name and the room id go into the body.
     */
    class StartBody(
        @SerializedName("request") private val request: String,
        @SerializedName("room") private val roomId: Long
    )

    /**
     * Request is fixed to "start".
     */
    @SerializedName("body")
    private val body = StartBody("start", roomId)

}
