/*
 * Exception whose message joins an error code and reason.
 */
package janus.response

class ResultException(val code: Int, reason: String) : Exception("$code, $reason")
