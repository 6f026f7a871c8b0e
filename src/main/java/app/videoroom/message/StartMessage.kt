package app.videoroom.message

import app.signaling.janus.JSEP as Jsep
import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName as JsonField

/**
 * Janus VideoRoom START message
 */
class StartMessage(roomId: Long, @JsonField("jsep") private val jsep: Jsep, pluginData: PluginData) :
    JanusMessage("message", pluginData) {

    /**
     * The jsep travels beside the body, outside it; the body holds only the request and room.
     */
    class StartBody(
        @JsonField("request") private val request: String,
        @JsonField("room") private val roomId: Long
    )

    /**
     * Always sends the request "start" with the given room id.
     */
    @JsonField("body")
    private val body = StartBody("start", roomId)

}
