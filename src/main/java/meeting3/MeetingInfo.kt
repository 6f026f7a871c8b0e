package meeting3

import com.google.gson.annotations.SerializedName

/**
 * Response model; each field binds to the key given in its SerializedName annotation, which can differ from
 * the Kotlin name, as userID to userId. Int and Boolean fields are non-nullable, so they cannot
 * hold null, while every String is nullable and may arrive as null. Fields are var and can be
 * changed after creation.
 */
data class MeetingInfo(
    @SerializedName("userID") var userId: String?,
    @SerializedName("hostGUID") var hostGUID: String?,
    @SerializedName("hostEmail") var hostEmail: String?,
    @SerializedName("invitationID") var invitationID: String?,
    @SerializedName("hostDisplayName") var hostDisplayName: String?,
    @SerializedName("meetingCode") var meetingCode: String?,
    @SerializedName("sessionID") var sessionId: Int,
    @SerializedName("title") var title: String?,
    @SerializedName("startDate") var startDate: String?,
    @SerializedName("startTime") var startTime: String?,
    @SerializedName("endTime") var endTime: String?,
    @SerializedName("timeZone") var timeZone: String?,
    @SerializedName("attendeeInvited") var attendeeInvited: Int,
    @SerializedName("meetingType") var meetingType: Int,
    @SerializedName("meetingTypeDisplay") var meetingTypeDisplay: String?,
    @SerializedName("meetingServerURI") var meetingServerURI: String?,
    @SerializedName("requiresPassword") var requiresPassword: Boolean,
    @SerializedName("appLogoURL") var appLogoURL: String?,
    @SerializedName("poweredBy") var poweredBy: String?,
    @SerializedName("sessionStatusID") var sessionStatusID: Int,
    @SerializedName("maxUser") var maxUser: Int,
    @SerializedName("maxDuration") var maxDuration: Int,
    @SerializedName("exitUrl") var exitUrl: String?,
    @SerializedName("hostLoginUrl") var hostLoginUrl: String?,
    @SerializedName("attendeeLoginUrl") var attendeeLoginUrl: String?,
    @SerializedName("supportURL") var supportURL: String?,
    @SerializedName("resellerId") var resellerId: Int,
    @SerializedName("locked") var locked: Boolean,
    @SerializedName("allowJoinRequests") var allowJoinRequests: Boolean,
    @SerializedName("meetingStarted") var meetingStarted: Boolean,
    @SerializedName("launchApp") var launchApp: Boolean,
    @SerializedName("useRedesign") var useRedesign: Boolean,
    @SerializedName("sfuEnabled") var sfuEnabled: Boolean
)
