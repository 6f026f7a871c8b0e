package app.meeting.model

/**
 * Plain model telling whether screen sharing started, with the requester's name when it is known.
 */
@Suppress("KDocMissingDocumentation")
data class ScreenShareStatus (
    val requesterName: String?,
    val screenShareStarted: Boolean
)
