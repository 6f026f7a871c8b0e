package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * attendantId is an Int here, unlike the Long and String ids used elsewhere, and it may be null.
 */
@Suppress("KDocMissingDocumentation")
data class SelfMute (
    @b_2("attendantId") val attendantId: Int?,
    @b_2("mute") val mute: Boolean,
    @b_2("playPrompt") val playPrompt: Boolean
)
