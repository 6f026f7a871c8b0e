/*
 * Request body with one required email, written by Gson under the JSON key email.
 */
package app.domain.calendar

import com.google.gson.annotations.SerializedName

data class ConnectImpersonateRequest(
    @SerializedName("email") val email: String
)
