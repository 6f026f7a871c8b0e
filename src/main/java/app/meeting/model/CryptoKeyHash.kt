package app.meeting.model

import p3.b_2

/**
 * Wraps a single required hash string.
 */
data class CryptoKeyHash(
    @b_2("hash")
    val hash: String
)
