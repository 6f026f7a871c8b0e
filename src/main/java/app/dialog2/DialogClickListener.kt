/*
 * Adapts Android's dialog click interface to MessageDialog's static handlers, with one listener
 * instance per button kind.
 */
package app.dialog2

import android.content.DialogInterface

/**
 * A button of a [MessageDialog]: kind 0 is the positive, 1 the neutral and any other kind the
 * negative button.
 */
class DialogClickListener(
    private val fragment: MessageDialog,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Any kind other than 0 or 1, such as 2 or -1, goes to the negative handler. The dialog
        // and which are passed on unchanged.
        when (kind) {
            0 -> MessageDialog.onPositiveClick(fragment, dialog, which)
            1 -> MessageDialog.onNeutralClick(fragment, dialog, which)
            else -> MessageDialog.onNegativeClick(fragment, dialog, which)
        }
    }
}
