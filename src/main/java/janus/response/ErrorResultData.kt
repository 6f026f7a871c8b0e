/*
 * Error code and reason from a janus response, convertible into a ResultException.
 */
package janus.response

import com.google.gson.annotations.SerializedName

data class ErrorResultData(
    @SerializedName("code")
    val code: Int,
    @SerializedName("reason")
    val reason: String
) {
    fun toException(): ResultException = ResultException(code, reason)
}
