/*
 * Builds a join request for taking part as a publisher. The username is sent as "display", and the
 * ptype is fixed to "publisher".
 */
package app.videoroom.message

import janus.PluginData
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName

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
     * The constructor takes userId before username, but this body orders display before id. Keep
     * the positional arguments in step with it.
     */
    class JoinPublisherBody(
        @SerializedName("pin") private val pin: String,
        @SerializedName("request") private val request: String,
        @SerializedName("room") private val roomId: Long,
        @SerializedName("display") private val display: String,
        @SerializedName("id") private val userId: Long,
        @SerializedName("ptype") private val ptype: String
    )

    /**
     * Arguments are positional; swapping the username and userId lines would not compile, but
     * reordering the string fields would silently mislabel them.
     */
    @SerializedName("body")
    private val body = JoinPublisherBody(
        pin,
        "join",
        roomId,
        username,
        userId,
        "publisher"
    )

}
