/*
 * Gson model for a meeting's details, read from the JSON keys in the annotations: host identity,
 * schedule, capacity and duration limits, branding and support links, and status flags.
 */
package app.meeting4

import com.google.gson.annotations.SerializedName

/**
 * The start date, start and end times are kept as raw strings next to a separate timeZone string,
 * and none of them is parsed here. The Int and Boolean fields are primitives, so a key missing
 * from the JSON leaves them at 0 or false. The String? fields are null in that case. Note that
 * userID and sessionID become userId and sessionId, while hostGUID and invitationID keep their
 * capitals.
 */
internal data class MeetingInfo(
    @SerializedName("userID") val userId: String?,
    @SerializedName("hostGUID") val hostGUID: String?,
    @SerializedName("hostEmail") val hostEmail: String?,
    @SerializedName("invitationID") val invitationID: String?,
    @SerializedName("hostDisplayName") val hostDisplayName: String?,
    @SerializedName("meetingCode") val meetingCode: String,
    @SerializedName("sessionID") val sessionId: Int,
    @SerializedName("title") val title: String?,
    @SerializedName("startDate") val startDate: String?,
    @SerializedName("startTime") val startTime: String?,
    @SerializedName("endTime") val endTime: String?,
    @SerializedName("timeZone") val timeZone: String?,
    @SerializedName("attendeeInvited") val attendeeInvited: Int,
    @SerializedName("meetingType") val meetingType: Int,
    @SerializedName("meetingTypeDisplay") val meetingTypeDisplay: String?,
    @SerializedName("meetingServerURI") val meetingServerURI: String?,
    @SerializedName("requiresPassword") val requiresPassword: Boolean,
    @SerializedName("appLogoURL") val appLogoURL: String?,
    @SerializedName("poweredBy") val poweredBy: String?,
    @SerializedName("sessionStatusID") val sessionStatusID: Int,
    @SerializedName("maxUser") val maxUser: Int,
    @SerializedName("maxDuration") val maxDuration: Int,
    @SerializedName("exitUrl") val exitUrl: String?,
    @SerializedName("hostLoginUrl") val hostLoginUrl: String?,
    @SerializedName("attendeeLoginUrl") val attendeeLoginUrl: String?,
    @SerializedName("supportURL") val supportURL: String?,
    @SerializedName("resellerId") val resellerId: Int,
    @SerializedName("locked") val locked: Boolean,
    @SerializedName("allowJoinRequests") val allowJoinRequests: Boolean,
    @SerializedName("meetingStarted") val meetingStarted: Boolean,
    @SerializedName("launchApp") val launchApp: Boolean,
    @SerializedName("useRedesign") val useRedesign: Boolean,
    @SerializedName("sfuEnabled") val sfuEnabled: Boolean
)
