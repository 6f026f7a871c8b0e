/*
 * Builds a VideoRoom request asking to attach to a room, passing "message" and pluginData to
 * JanusMessage.
 */
package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName

/**
 * Janus VideoRoom ATTACHVIDEOROOM message
 */
class AttachVideoRoomMessage(roomId: Long, privateId: Long, pluginData: PluginData) :
    JanusMessage("message", pluginData) {

    /**
     * Gson writes these three fields under the annotated keys.
     */
    class AttachBody(
        @SerializedName("request") private val request: String,
        @SerializedName("room") private val roomId: Long,
        @SerializedName("private_id") private val privateId: Long
    )

    /**
     * Serialized as the "body" object, with a fixed request name.
     */
    @SerializedName("body")
    private val body = AttachBody(
        "attachvideoroom",
        roomId,
        privateId
    )

}
