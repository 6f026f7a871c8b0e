/*
 * Builds a join request for subscribing to one feed in a room. It carries audio/video flags and
 * fixed substream and temporal values. The request and ptype strings are constants, while the pin,
 * room, feed and flags come from the caller.
 */
package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName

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
     * Field order here sets the order of the positional arguments below; the JSON key names come
     * from the annotations.
     */
    class JoinSubscriberBody(
        @SerializedName("pin") private val pin: String,
        @SerializedName("request") private val request: String,
        @SerializedName("ptype") private val ptype: String,
        @SerializedName("room") private val roomId: Long,
        @SerializedName("feed") private val feedId: Long,
        @SerializedName("substream") private val substream: Int,
        @SerializedName("temporal") private val temporal: Int,

        @SerializedName("audio") private val audio: Boolean,

        @SerializedName("video") private val video: Boolean,
    )

    /**
     * Substream and temporal are always 2 here, not taken from parameters; later changes go
     * through SubscribeConfigureMessage or SwitchMessage.
     */
    @SerializedName("body")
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
