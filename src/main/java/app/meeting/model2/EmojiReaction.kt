/*
 * Immutable record of one attendee's emoji reaction; the name may be null.
 */
package app.meeting.model2

import app.dialog.Emoji

data class EmojiReaction(
        val attendeeId: String,
        val attendeeName: String?,
        val reactionType: Emoji
)
