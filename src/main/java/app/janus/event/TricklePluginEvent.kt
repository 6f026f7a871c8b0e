package app.janus.event

import app.signaling.webrtc.Candidate
import app.util.json.JsonField

/**
 * Trickle event; candidate is non-null, unlike every other field here.
 */
data class TricklePluginEvent(
    @field:JsonField("janus")
    val name: String?,
    @field:JsonField("session_id")
    val sessionId: Long?,
    @field:JsonField("sender")
    val sender: Long?,
    @field:JsonField("candidate")
    val candidate: Candidate,
) : JanusEvent
