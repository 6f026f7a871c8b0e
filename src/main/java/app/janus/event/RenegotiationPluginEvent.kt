package app.janus.event

import app.signaling.janus.JSEP as Jsep
import com.google.gson.annotations.SerializedName as JsonField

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
