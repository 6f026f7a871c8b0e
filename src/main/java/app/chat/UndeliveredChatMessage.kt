/*
 * Immutable value holding a message's text together with its time.
 */
package app.chat

data class UndeliveredChatMessage(val message: String, val time: Long)
