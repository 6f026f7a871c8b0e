package app.meeting4

import com.google.gson.annotations.SerializedName as b_2

/**
 * Only meetingCode and the numeric and boolean fields are non-null; the date, time and zone fields
 * stay as separate raw strings, not parsed values. sessionID is an Int here, so a larger server
 * value cannot be held.
 */
internal data class MeetingInfo(
    @b_2("userID") val userId: String?,
    @b_2("hostGUID") val hostGUID: String?,
    @b_2("hostEmail") val hostEmail: String?,
    @b_2("invitationID") val invitationID: String?,
    @b_2("hostDisplayName") val hostDisplayName: String?,
    @b_2("meetingCode") val meetingCode: String,
    @b_2("sessionID") val sessionId: Int,
    @b_2("title") val title: String?,
    @b_2("startDate") val startDate: String?,
    @b_2("startTime") val startTime: String?,
    @b_2("endTime") val endTime: String?,
    @b_2("timeZone") val timeZone: String?,
    @b_2("attendeeInvited") val attendeeInvited: Int,
    @b_2("meetingType") val meetingType: Int,
    @b_2("meetingTypeDisplay") val meetingTypeDisplay: String?,
    @b_2("meetingServerURI") val meetingServerURI: String?,
    @b_2("requiresPassword") val requiresPassword: Boolean,
    @b_2("appLogoURL") val appLogoURL: String?,
    @b_2("poweredBy") val poweredBy: String?,
    @b_2("sessionStatusID") val sessionStatusID: Int,
    @b_2("maxUser") val maxUser: Int,
    @b_2("maxDuration") val maxDuration: Int,
    @b_2("exitUrl") val exitUrl: String?,
    @b_2("hostLoginUrl") val hostLoginUrl: String?,
    @b_2("attendeeLoginUrl") val attendeeLoginUrl: String?,
    @b_2("supportURL") val supportURL: String?,
    @b_2("resellerId") val resellerId: Int,
    @b_2("locked") val locked: Boolean,
    @b_2("allowJoinRequests") val allowJoinRequests: Boolean,
    @b_2("meetingStarted") val meetingStarted: Boolean,
    @b_2("launchApp") val launchApp: Boolean,
    @b_2("useRedesign") val useRedesign: Boolean,
    @b_2("sfuEnabled") val sfuEnabled: Boolean
)
