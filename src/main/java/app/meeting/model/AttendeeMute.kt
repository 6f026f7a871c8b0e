/*
 * Gson payload pairing an attendee id with a mute flag that defaults to muted.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class AttendeeMute(
    @SerializedName("attendantId") val attendantId: String?,
    @SerializedName("mute") val mute: Boolean = true
)
