/*
 * Single callback that takes the chosen chat recipient, which may be null.
 */
package app.chat.ui

import app.chat.ChatRecipient

/**
 * Told which attendee was picked from the chat as the recipient of private messages; null when the
 * message names no attendee.
 */
interface RecipientSelectListener {
    fun onRecipientSelected(recipient: ChatRecipient?)
}
