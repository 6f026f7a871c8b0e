package app.calendar2

import com.google.gson.annotations.SerializedName as JsonField

/**
 * email has no default, so this type must be built with a value.
 */
data class ConnectImpersonateRequest(
    @field:JsonField("email") val email: String)
