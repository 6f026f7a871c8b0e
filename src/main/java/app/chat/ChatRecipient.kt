/*
 * Immutable value pairing a numeric id with a name; equality compares both.
 */
package app.chat

data class ChatRecipient(val id: Long, val name: String)
