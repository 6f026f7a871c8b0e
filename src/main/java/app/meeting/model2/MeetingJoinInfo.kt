/*
 * Immutable snapshot of what is needed to join a meeting: its status, server and login URLs, code,
 * dial-in numbers and PINs, plus flags for SFU mode, locking, join requests and passwords.
 */
package app.meeting.model2

data class MeetingJoinInfo(
        val status: MeetingStatus,
        val meetingServerUrl: String?,
        val attendeeLoginUrl: String,
        val meetingCode: String,
        val hostDisplayName: String?,
        val title: String?,
        val phoneNumberFree: String?,
        val phoneNumberToll: String?,
        val presenterPIN: String?,
        val attendeePIN: String?,
        val isSfuMeeting: Boolean,
        val isLocked: Boolean,
        val allowJoinRequests: Boolean,
        val requiresPassword: Boolean
)
