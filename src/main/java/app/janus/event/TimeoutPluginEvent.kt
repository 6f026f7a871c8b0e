/*
 * Gson model with only the "janus" type and session id, both nullable.
 */
package app.janus.event

import com.google.gson.annotations.SerializedName

data class TimeoutPluginEvent(
    @field:SerializedName("janus")
    val name: String?,
    @field:SerializedName("session_id")
    val sessionId: Long?,
) : JanusEvent
