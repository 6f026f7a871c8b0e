/*
 * Builds a VideoRoom request that asks whether a room id exists.
 */
package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName

/**
 * Janus VideoRoom EXISTS message
 */
class ExistsMessage(roomId: Long, pluginData: PluginData) :
    JanusMessage("message", pluginData) {

    /**
     * Only the request name and room id are sent.
     */
    class ExistsBody(
        @SerializedName("request") private val request: String,
        @SerializedName("room") private val roomId: Long
    )

    /**
     * Serialized under the "body" key with request "exists".
     */
    @SerializedName("body")
    private val body = ExistsBody(
        "exists",
        roomId
    )

}
