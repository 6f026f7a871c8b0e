package janus.response

import com.google.gson.annotations.SerializedName

/**
 * Data of a successful create (the session id) or attach (the handle id) reply.
 */
data class SessionResponse(
    @SerializedName("id")
    val id: Long?
)
