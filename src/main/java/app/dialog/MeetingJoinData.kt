/*
 * Serializable details for joining a meeting; isPasswordHash marks whether password holds a hash.
 */
package app.dialog

import java.io.Serializable

data class MeetingJoinData(
    val meetingIdentifier: String,
    val userName: String,
    val email: String,
    val password: String? = null,
    val isPasswordHash: Boolean = false
): Serializable
