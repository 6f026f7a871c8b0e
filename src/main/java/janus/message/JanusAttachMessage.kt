/*
 * A Janus "attach" request that adds the plugin name and handle type to the ids taken from the
 * plugin data.
 */
package janus.message

import janus.PluginData
import com.google.gson.annotations.SerializedName

class JanusAttachMessage(
    @field:SerializedName("plugin") private val name: String,
    @field:SerializedName("handle_type") private val handleType: String,
    pluginData: PluginData,
) : JanusMessage(
    event = "attach",
    sessionId = pluginData.sessionId,
    handleId = pluginData.handleId,
    opaqueId = pluginData.opaqueId,
)
