package app.janus.event

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Timeout notice for a session; holds no sender or payload fields.
 */
data class TimeoutPluginEvent(
    @field:JsonField("janus")
    val name: String?,
    @field:JsonField("session_id")
    val sessionId: Long?,
) : JanusEvent
