package meeting3

import com.google.gson.annotations.SerializedName as b_2

/**
 * Response model; each field binds to the key given in its b_2 annotation, which can differ from
 * the Kotlin name, as userID to userId. Int and Boolean fields are non-nullable, so they cannot
 * hold null, while every String is nullable and may arrive as null. Fields are var and can be
 * changed after creation.
 */
data class MeetingInfo(
    @b_2("userID") var userId: String?,
    @b_2("hostGUID") var hostGUID: String?,
    @b_2("hostEmail") var hostEmail: String?,
    @b_2("invitationID") var invitationID: String?,
    @b_2("hostDisplayName") var hostDisplayName: String?,
    @b_2("meetingCode") var meetingCode: String?,
    @b_2("sessionID") var sessionId: Int,
    @b_2("title") var title: String?,
    @b_2("startDate") var startDate: String?,
    @b_2("startTime") var startTime: String?,
    @b_2("endTime") var endTime: String?,
    @b_2("timeZone") var timeZone: String?,
    @b_2("attendeeInvited") var attendeeInvited: Int,
    @b_2("meetingType") var meetingType: Int,
    @b_2("meetingTypeDisplay") var meetingTypeDisplay: String?,
    @b_2("meetingServerURI") var meetingServerURI: String?,
    @b_2("requiresPassword") var requiresPassword: Boolean,
    @b_2("appLogoURL") var appLogoURL: String?,
    @b_2("poweredBy") var poweredBy: String?,
    @b_2("sessionStatusID") var sessionStatusID: Int,
    @b_2("maxUser") var maxUser: Int,
    @b_2("maxDuration") var maxDuration: Int,
    @b_2("exitUrl") var exitUrl: String?,
    @b_2("hostLoginUrl") var hostLoginUrl: String?,
    @b_2("attendeeLoginUrl") var attendeeLoginUrl: String?,
    @b_2("supportURL") var supportURL: String?,
    @b_2("resellerId") var resellerId: Int,
    @b_2("locked") var locked: Boolean,
    @b_2("allowJoinRequests") var allowJoinRequests: Boolean,
    @b_2("meetingStarted") var meetingStarted: Boolean,
    @b_2("launchApp") var launchApp: Boolean,
    @b_2("useRedesign") var useRedesign: Boolean,
    @b_2("sfuEnabled") var sfuEnabled: Boolean
)
