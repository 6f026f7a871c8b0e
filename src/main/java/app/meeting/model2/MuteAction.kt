/*
 * Immutable record of a mute action; every field may be null.
 */
package app.meeting.model2

data class MuteAction(
        val requesterName: String?,
        val attendeeName: String?,
        val action: String?
)
