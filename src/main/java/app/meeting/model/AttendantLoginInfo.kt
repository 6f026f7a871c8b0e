package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * The property names differ from the wire keys, for example attendantName maps to "screenName" and
 * attendantType maps to "attendeeType". The four capability flags default to true, so a payload
 * that omits them still declares support.
 */
data class AttendantLoginInfo (
    @b_2("attendantId") val attendantId: Long,
    @b_2("attendantLoginId") val attendantLoginId: Long?,
    @b_2("screenName") val attendantName: String,
    @b_2("email") val attendantEmail: String,
    @b_2("location") val attendantLocation: String?,
    @b_2("attendeeType") val attendantType: String,
    @b_2("token") val token: String,
    @b_2("hasWebRTC") val hasWebRTC: Boolean = true,
    @b_2("isMobileAppUser") val isMobileAppUser: Boolean = true,
    @b_2("supportsPrivateChat") val supportsPrivateChat: Boolean = true,
    @b_2("supportsE2EE") val supportsE2EE: Boolean = true
)
