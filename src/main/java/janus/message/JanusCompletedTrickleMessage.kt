/*
 * Builds the trickle message that signals the end of ICE candidates, following the JSON shape
 * shown in the comment.
 */
package janus.message

import janus.PluginData
import com.google.gson.annotations.SerializedName

// janus_message: {"janus":"trickle","candidate":{"completed":true}},
class JanusCompletedTrickleMessage(
    completed: Boolean,
    pluginData: PluginData,
) : JanusMessage(
    event = "trickle",
    pluginData,
) {
    /**
     * This is serialized as the nested "candidate" object holding only the completed flag.
     */
    @SerializedName("candidate")
    private val candidate = Completed(completed)

    data class Completed(
        @field:SerializedName("completed") private val completed: Boolean
    )
}
