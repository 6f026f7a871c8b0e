/*
 * Holds one call's values: whether it connected, meeting and attendee identity, the features used
 * and the peak incoming video count.
 */
package app.meeting2

data class CallRatingData(
        val wasConnected: Boolean,
        val meetingCode: String?,
        val attendantId: Long,
        val email: String?,
        val name: String?,
        val role: String?,
        val usedElroTro: Boolean,
        val usedBlur: Boolean,
        val usedScreenShare: Boolean,
        val maxIncomingVideoCount: Int
)
