package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Webcam limit notice; attendantId here is Long, unlike the String ids elsewhere.
 */
data class MaxVideoLimitExceed(
    @b_2("maxWebcams") val maxWebcams: Int?,
    @b_2("exceededByAttendantId") val attendantId: Long?
)
