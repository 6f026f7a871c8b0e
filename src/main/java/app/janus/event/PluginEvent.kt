package app.janus.event

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Plugin event carrying only the session and the sending handle.
 */
data class PluginEvent(
    @field:JsonField("janus")
    val name: String?,
    @field:JsonField("session_id")
    val sessionId: Long?,
    @field:JsonField("sender")
    val sender: Long?,
) : JanusEvent
