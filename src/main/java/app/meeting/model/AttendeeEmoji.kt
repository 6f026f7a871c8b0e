package app.meeting.model

/**
 * Plain model with no Gson keys, pairing an attendant id and optional name with a reaction.
 */
data class AttendeeEmoji (
    val attendantId: String,
    val attendantName: String?,
    val reaction: String
)
