/*
 * Gson model of an error message: "janus" type, session id and nested error details, each
 * nullable.
 */
package app.janus.event

import com.google.gson.annotations.SerializedName
import janus.response.ErrorResultData

data class ErrorPluginEvent(
    @field:SerializedName("janus")
    val name: String?,
    @field:SerializedName("session_id")
    val sessionId: Long?,
    @field:SerializedName("error")
    val error: ErrorResultData?,
) : JanusEvent
