package app.meeting.error

import com.google.gson.annotations.SerializedName as b_2

/**
 * Top-level error body; data is required, unlike message.
 */
data class MeetingErrorResponse(@b_2("message") val message: String?,
                                @b_2("code") private val code: Int,
                                @b_2("data") val data: ErrorResponseData)
