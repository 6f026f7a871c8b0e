package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Host info for a locked meeting; hostDisplayName may be null.
 */
data class LockHostInfo(
    @b_2("hostDisplayName") val hostDisplayName: String?,
    @b_2("allowJoinRequests") val allowJoinRequests: Boolean
)
