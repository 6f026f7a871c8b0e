package janus.response

import p3.b_2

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
