package app.meeting.model

import p3.b_2

/**
 * The JSON key is "attendantId" and it is carried as a String here, while the login payload uses a
 * Long for the same key.
 */
data class AttendantChatHistoryRequestInfo (
    @b_2("attendantId") val attendantId: String,
    @b_2("isPresenter") val isPresenter: Boolean?,
)
