/*
 * Carries one email address that Gson serializes under the key email.
 */
package app.calendar2

import com.google.gson.annotations.SerializedName

data class ConnectImpersonateRequest(
    @field:SerializedName("email") val email: String)
