/*
 * Configures a text-entry dialog. initialText has no default and must be given, though it may be
 * null; the other options default to null or false.
 */
package app.dialog

data class EditTextDialogData(
    val id: String,
    val title: Int? = null,
    val message: Int? = null,
    val initialText: String?,
    val hint: Int? = null,
    val positiveButton: Int? = null,
    val negativeButton: Int? = null,
    val maxTextLength: Int? = null,
    val showTextCounter: Boolean = false,
)
