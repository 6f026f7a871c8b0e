package app.domain.calendar

import app.json.JsonField

/**
 * Request body carrying only the email as the email JSON field.
 */
data class ConnectImpersonateRequest(
    @JsonField("email") val email: String
)
