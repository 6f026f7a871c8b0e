package app.meeting.control

/**
 * The participant cap of an end-to-end encrypted meeting: whether encryption is offered, the cap
 * (null when none is set) and whether the meeting is over it.
 */
data class ParticipantLimit(
    val encryptionAvailable: Boolean,
    val limit: Int?,
    val meetingFull: Boolean
)
