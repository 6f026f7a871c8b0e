package janus.message

import janus.PluginData
import com.google.gson.annotations.SerializedName as b_2

/**
 * Attach is sent with the plugin name and handle type, plus whatever ids the plugin data already
 * holds.
 */
class JanusAttachMessage(
    @field:b_2("plugin") private val name: String,
    @field:b_2("handle_type") private val handleType: String,
    pluginData: PluginData,
) : JanusMessage(
    event = "attach",
    sessionId = pluginData.sessionId,
    handleId = pluginData.handleId,
    opaqueId = pluginData.opaqueId,
)
