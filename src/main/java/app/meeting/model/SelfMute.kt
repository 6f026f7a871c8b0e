package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Gson model of a mute change for an attendant id that may be null, including whether a prompt
 * should play.
 */
@Suppress("KDocMissingDocumentation")
data class SelfMute (
    @SerializedName("attendantId") val attendantId: Int?,
    @SerializedName("mute") val mute: Boolean,
    @SerializedName("playPrompt") val playPrompt: Boolean
)
