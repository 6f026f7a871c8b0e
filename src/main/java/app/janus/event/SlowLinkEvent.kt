package app.janus.event

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Reports lost media on the sender's link; media and lost may be absent.
 */
data class SlowLinkEvent(
    @field:JsonField("janus")
    val name: String?,
    @field:JsonField("session_id")
    val sessionId: Long?,
    @field:JsonField("sender")
    val sender: Long?,
    @field:JsonField("media")
    val media: String?,
    @field:JsonField("lost")
    val lost: Int?,
) : JanusEvent
