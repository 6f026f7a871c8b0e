package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName as JsonField

/**
 * Janus VideoRoom JOIN message (subscriber)
 */
class JoinSubscriberMessage(
    pin: String,
    roomId: Long,
    feedId: Long,
    pluginData: PluginData,
    audio: Boolean,
    video: Boolean
) : JanusMessage("message", pluginData) {

    /**
     * The substream and temporal values are not taken from the constructor.
     */
    class JoinSubscriberBody(
        @JsonField("pin") private val pin: String,
        @JsonField("request") private val request: String,
        @JsonField("ptype") private val ptype: String,
        @JsonField("room") private val roomId: Long,
        @JsonField("feed") private val feedId: Long,
        @JsonField("substream") private val substream: Int,
        @JsonField("temporal") private val temporal: Int,

        @JsonField("audio") private val audio: Boolean,

        @JsonField("video") private val video: Boolean,
    )

    /**
     * Substream and temporal are fixed at 2 here, so each subscription starts on the same layers.
     */
    @JsonField("body")
    private val body = JoinSubscriberBody(
        pin,
        "join",
        "subscriber",
        roomId,
        feedId,
        2,
        2,
        audio,
        video
    )

}
