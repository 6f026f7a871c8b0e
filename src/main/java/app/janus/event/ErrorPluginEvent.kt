package app.janus.event

import com.google.gson.annotations.SerializedName as JsonField
import janus.response.ErrorResultData

/**
 * Error reply for a session; every field is nullable, so absent keys parse.
 */
data class ErrorPluginEvent(
    @field:JsonField("janus")
    val name: String?,
    @field:JsonField("session_id")
    val sessionId: Long?,
    @field:JsonField("error")
    val error: ErrorResultData?,
) : JanusEvent
