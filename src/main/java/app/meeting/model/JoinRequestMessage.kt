package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Wire payload carrying a join request's text; message may be null.
 */
data class JoinRequestMessage(
    //Join request message
    @b_2("message") val message: String?
)
