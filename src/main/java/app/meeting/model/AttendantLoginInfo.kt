/*
 * Gson model of an attendant's login details: numeric ids, display and contact data, a token and
 * four capability flags that default to true when the constructor is called without them.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Several property names differ from their JSON keys, for example attendantName reads screenName
 * and attendantType reads attendeeType, so renaming a property leaves the wire format unchanged.
 */
data class AttendantLoginInfo (
    @SerializedName("attendantId") val attendantId: Long,
    @SerializedName("attendantLoginId") val attendantLoginId: Long?,
    @SerializedName("screenName") val attendantName: String,
    @SerializedName("email") val attendantEmail: String,
    @SerializedName("location") val attendantLocation: String?,
    @SerializedName("attendeeType") val attendantType: String,
    @SerializedName("token") val token: String,
    @SerializedName("hasWebRTC") val hasWebRTC: Boolean = true,
    @SerializedName("isMobileAppUser") val isMobileAppUser: Boolean = true,
    @SerializedName("supportsPrivateChat") val supportsPrivateChat: Boolean = true,
    @SerializedName("supportsE2EE") val supportsE2EE: Boolean = true
)
