/*
 * Four callbacks, one for each way a dialog can end: the positive, negative or neutral button, or
 * a cancel.
 */
package app.dialog

import android.os.Bundle

/**
 * Receives the result of a dialog shown for a target fragment: the dialog's id and the bundle of
 * its arguments and entered values. BaseFragment answers each with no default processing.
 */
interface ResultListener {
    fun onDialogPositive(id: String, data: Bundle)
    fun onDialogNegative(id: String, data: Bundle)
    fun onDialogNeutral(id: String, data: Bundle)
    fun onDialogCancel(id: String, data: Bundle)
}
