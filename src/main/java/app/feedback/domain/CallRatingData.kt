/*
 * Plain record of one call: connection outcome, meeting and attendee identity, host role, features
 * used and peak incoming video count.
 */
package app.feedback.domain

data class CallRatingData(
        val wasConnected: Boolean,
        val meetingCode: String,
        val attendantId: Long,
        val email: String,
        val name: String?,
        val isHost: Boolean,
        val usedElroTro: Boolean,
        val usedBlur: Boolean,
        val usedScreenShare: Boolean,
        val maxIncomingVideoCount: Int,
)
