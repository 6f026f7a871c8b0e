/*
 * Holds a password dialog's prefilled text and an optional Int error, both nullable.
 */
package app.dialog

data class PasswordDialogData(
    val initialText: String?,
    val error: Int?,
)
