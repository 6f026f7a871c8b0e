/*
 * Gson request body naming an attendant by string id, with a presenter flag that may be null.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class AttendantChatHistoryRequestInfo (
    @SerializedName("attendantId") val attendantId: String,
    @SerializedName("isPresenter") val isPresenter: Boolean?,
)
