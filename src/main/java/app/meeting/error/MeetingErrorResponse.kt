/*
 * A Gson-mapped error envelope: the JSON "message", "code" and "data" fields, where data must
 * deserialize to ErrorResponseData.
 */
package app.meeting.error

import com.google.gson.annotations.SerializedName

data class MeetingErrorResponse(@SerializedName("message") val message: String?,
                                @SerializedName("code") private val code: Int,
                                @SerializedName("data") val data: ErrorResponseData)
