package app.janus.event

import janus.plugin.Candidate
import com.google.gson.annotations.SerializedName as JsonField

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
