/*
 * Immutable record of a screen-share change: optional requester and started flag.
 */
package app.meeting.model2

data class ScreenShareInfo(
        val requesterName: String?,
        val screenShareStarted: Boolean
)
