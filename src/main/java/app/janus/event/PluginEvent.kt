/*
 * Gson model mapping the "janus" type, session id and sender, each a nullable field.
 */
package app.janus.event

import com.google.gson.annotations.SerializedName

data class PluginEvent(
    @field:SerializedName("janus")
    val name: String?,
    @field:SerializedName("session_id")
    val sessionId: Long?,
    @field:SerializedName("sender")
    val sender: Long?,
) : JanusEvent
