/*
 * Gson payload holding an optional text message for the waiting room, printed as
 * MessageToWaitingRoom(message=...).
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class MessageToWaitingRoom(
    @SerializedName("message")
    val message: String?
) {
    override fun toString(): String {
        return StringBuilder()
            .append("MessageToWaitingRoom")
            .append("(")
            .append("message=$message")
            .append(")")
            .toString()
    }
}
