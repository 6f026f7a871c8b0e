package janus.response

import com.google.gson.annotations.SerializedName as b_2

data class ErrorResultData(
    @b_2("code")
    val code: Int,
    @b_2("reason")
    val reason: String
) {
    /**
     * Carries the code and reason over unchanged into the thrown exception.
     */
    fun toException(): ResultException = ResultException(code, reason)
}
