/*
 * The base of outgoing Janus messages: the "janus" event name plus optional session, handle and
 * opaque ids, serialized by Gson under snake_case keys.
 */
package janus.message

import janus.PluginData
import com.google.gson.annotations.SerializedName

abstract class JanusMessage(
    @field:SerializedName("janus")
    val event: String,
    @field:SerializedName("session_id")
    private var sessionId: Long? = null,
    @field:SerializedName("handle_id")
    private var handleId: Long? = null,
    @field:SerializedName("opaque_id")
    private var opaqueId: String? = null
) {
    /**
     * The transaction id is not set by any constructor, so callers must assign it after creating
     * the message.
     */
    @SerializedName("transaction")
    var transaction: String? = null

    /**
     * This secondary constructor copies all three ids from the plugin data in a single step.
     */
    constructor(
        event: String,
        pluginData: PluginData
    ) : this(
        event,
        pluginData.sessionId,
        pluginData.handleId,
        pluginData.opaqueId
    )
}
