package app.janus.event

import app.util.json.JsonField

/**
 * Timeout notice for a session; holds no sender or payload fields.
 */
data class TimeoutPluginEvent(
    @field:JsonField("janus")
    val name: String?,
    @field:JsonField("session_id")
    val sessionId: Long?,
) : JanusEvent
