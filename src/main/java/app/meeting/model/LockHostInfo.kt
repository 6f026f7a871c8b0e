/*
 * Gson payload with the host's display name and whether join requests are allowed.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class LockHostInfo(
    @SerializedName("hostDisplayName") val hostDisplayName: String?,
    @SerializedName("allowJoinRequests") val allowJoinRequests: Boolean
)
