package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Gson request body carrying one reaction string under the JSON key reaction.
 */
data class EmojiReactionRequest (
    @SerializedName("reaction") val reaction: String
)
