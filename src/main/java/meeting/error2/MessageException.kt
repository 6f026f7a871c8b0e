/*
 * Exception for message handling failures, carrying the given text as its message.
 */
package meeting.error2

class MessageException(msg: String, cause: Exception? = null) : Exception(msg, null)
