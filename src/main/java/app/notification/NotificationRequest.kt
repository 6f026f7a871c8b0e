/*
 * Serializable value tying a numeric id to an optional user id and a required email.
 */
package app.notification

import java.io.Serializable

data class NotificationRequest(
    val id: Int,
    val userId: String?,
    val email: String
) : Serializable
