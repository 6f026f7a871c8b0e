/*
 * Adapts a dialog button click to an action chosen by an integer kind that is fixed at
 * construction. The action either hides the soft keyboard of a stored EditText or passes the
 * dialog and button index to a stored function.
 */
package app.dialog2

import android.content.DialogInterface
import android.widget.EditText
import app.email.domain.hideKeyboard

// Kinds 0 and 1 hide the keyboard of an EditText, any other kind forwards the click to a function.
class ClickHandler private constructor(@JvmField val kind: Int, @JvmField val target: Any) :
    DialogInterface.OnClickListener {
    constructor(editText: EditText, kind: Int) : this(kind, editText)
    /**
     * Kind 2 reaches the else branch, which calls the stored function with the dialog and the
     * clicked button index.
     */
    constructor(function: (DialogInterface, Int) -> Unit) : this(2, function)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> (target as EditText).apply {
                TextInputDialogFragment.Companion
                hideKeyboard()
            }

            1 -> (target as EditText?)?.apply {
                PasswordDialogFragment.DEFAULT_ARG
                hideKeyboard()
            }

            else -> (target as (DialogInterface?, Int) -> Unit).apply {
                AudioDeviceDialogFragment.DEFAULT_INDEX
                invoke(dialog, which)
            }
        }
    }
}
