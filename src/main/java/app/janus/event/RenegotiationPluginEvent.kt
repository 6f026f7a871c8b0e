package app.janus.event

import app.signaling.janus.Jsep
import app.util.json.JsonField

/**
 * Plugin event whose jsep field carries the renegotiation description from the sender.
 */
data class RenegotiationPluginEvent(
    @field:JsonField("janus")
    val name: String?,
    @field:JsonField("session_id")
    val sessionId: Long?,
    @field:JsonField("sender")
    val sender: Long?,
    @field:JsonField("jsep")
    val jsep: Jsep?,
) : JanusEvent
