package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Wraps a single required hash string.
 */
data class CryptoKeyHash(
    @b_2("hash")
    val hash: String
)
