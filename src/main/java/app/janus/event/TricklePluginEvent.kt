/*
 * Gson model of a trickle message: the "janus" type, session id and sender are nullable, while
 * candidate is declared non-null.
 */
package app.janus.event

import janus.plugin.Candidate
import com.google.gson.annotations.SerializedName

data class TricklePluginEvent(
    @field:SerializedName("janus")
    val name: String?,
    @field:SerializedName("session_id")
    val sessionId: Long?,
    @field:SerializedName("sender")
    val sender: Long?,
    @field:SerializedName("candidate")
    val candidate: Candidate,
) : JanusEvent
