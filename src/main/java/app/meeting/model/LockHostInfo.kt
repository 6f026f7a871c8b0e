package app.meeting.model

import p3.b_2

/**
 * Host info for a locked meeting; hostDisplayName may be null.
 */
data class LockHostInfo(
    @b_2("hostDisplayName") val hostDisplayName: String?,
    @b_2("allowJoinRequests") val allowJoinRequests: Boolean
)
