/*
 * Gson payload giving the webcam limit and, from exceededByAttendantId, the attendant who exceeded
 * it.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class MaxVideoLimitExceed(
    @SerializedName("maxWebcams") val maxWebcams: Int?,
    @SerializedName("exceededByAttendantId") val attendantId: Long?
)
