package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * The reaction is sent as a plain string under "reaction" and is never null.
 */
data class EmojiReactionRequest (
    @b_2("reaction") val reaction: String
)
