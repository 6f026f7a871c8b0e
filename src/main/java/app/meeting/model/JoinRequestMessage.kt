/*
 * Gson payload holding the text of a join request, which may be null.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class JoinRequestMessage(
    //Join request message
    @SerializedName("message") val message: String?
)
