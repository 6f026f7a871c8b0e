package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName as JsonField

/**
 * Janus VideoRoom JOIN message (publisher)
 */
class JoinPublisherMessage(
    pin: String,
    roomId: Long,
    userId: Long,
    username: String,
    pluginData: PluginData
) : JanusMessage("message", pluginData) {

    /**
     * Field order here does not match the constructor call order below, so arguments must be
     * matched by position with care.
     */
    class JoinPublisherBody(
        @JsonField("pin") private val pin: String,
        @JsonField("request") private val request: String,
        @JsonField("room") private val roomId: Long,
        @JsonField("display") private val display: String,
        @JsonField("id") private val userId: Long,
        @JsonField("ptype") private val ptype: String
    )

    /**
     * Username goes out as "display" and userId as "id"; the peer type is always "publisher".
     */
    @JsonField("body")
    private val body = JoinPublisherBody(
        pin,
        "join",
        roomId,
        username,
        userId,
        "publisher"
    )

}
