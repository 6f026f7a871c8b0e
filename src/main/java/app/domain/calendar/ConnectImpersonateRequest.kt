package app.domain.calendar

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Request body carrying only the email as the email JSON field.
 */
data class ConnectImpersonateRequest(
    @JsonField("email") val email: String
)
