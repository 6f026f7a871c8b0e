/*
 * Gson model of a message carrying a JSEP payload, plus the "janus" type, session id and sender,
 * all nullable.
 */
package app.janus.event

import app.signaling.janus.JSEP as Jsep
import com.google.gson.annotations.SerializedName

data class RenegotiationPluginEvent(
    @field:SerializedName("janus")
    val name: String?,
    @field:SerializedName("session_id")
    val sessionId: Long?,
    @field:SerializedName("sender")
    val sender: Long?,
    @field:SerializedName("jsep")
    val jsep: Jsep?,
) : JanusEvent
