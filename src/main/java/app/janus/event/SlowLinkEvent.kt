/*
 * Gson model giving media as text and a lost count for a sender and session, plus the "janus"
 * type, all nullable.
 */
package app.janus.event

import com.google.gson.annotations.SerializedName

data class SlowLinkEvent(
    @field:SerializedName("janus")
    val name: String?,
    @field:SerializedName("session_id")
    val sessionId: Long?,
    @field:SerializedName("sender")
    val sender: Long?,
    @field:SerializedName("media")
    val media: String?,
    @field:SerializedName("lost")
    val lost: Int?,
) : JanusEvent
