package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Gson request body for enabling end-to-end encryption, carrying a hash and its salt as strings.
 */
data class EnableE2EERequest (
    @SerializedName("hash") val hash: String,
    @SerializedName("salt") val salt: String,
)
