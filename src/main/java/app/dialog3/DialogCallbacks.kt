/*
 * Callback contract for confirm dialogs: three button actions and a dismissal. Each carries the
 * dialog id, so one fragment can tell several dialogs apart.
 */
package app.dialog3

import android.os.Bundle

/**
 * Receives the clicks and the dismissal of a [ConfirmDialogFragment] shown for a target fragment,
 * with the dialog id and its data bundle (the check box state under "check_box").
 */
interface DialogCallbacks {
    fun onDialogAction(dialogId: String, dialogData: Bundle)
    fun onDialogNeutral(dialogId: String, dialogData: Bundle)
    fun onDialogNegative(dialogId: String, dialogData: Bundle)
    fun onDialogDismissed(dialogId: String, dialogData: Bundle)
}
