package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Both hash and salt are required strings and are sent together.
 */
data class EnableE2EERequest (
    @b_2("hash") val hash: String,
    @b_2("salt") val salt: String,
)
