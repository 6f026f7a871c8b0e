package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * The JSON key is "attendantId" and it is carried as a String here, while the login payload uses a
 * Long for the same key.
 */
data class AttendantChatHistoryRequestInfo (
    @b_2("attendantId") val attendantId: String,
    @b_2("isPresenter") val isPresenter: Boolean?,
)
