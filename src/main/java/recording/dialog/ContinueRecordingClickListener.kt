/*
 * Handles taps in the continue-recording sheet: each view gets its own instance with a fixed
 * choice, which logs an analytics event, passes any result to the owner's target fragment, then
 * dismisses the owner.
 */
package recording.dialog

import android.os.Bundle
import android.view.View
import analytics.Analytics
import app.dialog.ResultListener

/**
 * ContinueRecordingDialog sets the choices: 0 for the continue button, 1 for overwrite and 2 for
 * the close icon.
 */
class ContinueRecordingClickListener(
    private val owner: ContinueRecordingDialog,
    private val choice: Int
) : View.OnClickListener {

    // choice: 0 = append, 1 = overwrite, anything else = close
    override fun onClick(v: View) {
        when (choice) {
            0 -> {
                // If the target fragment is not a ResultListener, the result is dropped, but the
                // dialog still closes.
                Analytics.logEvent("Mobile App - Meeting Recording - Tap Append")
                (owner.targetFragment as? ResultListener)?.onDialogPositive("dialog_continue_recording", Bundle())
                owner.dismiss()
            }

            1 -> {
                Analytics.logEvent("Mobile App - Meeting Recording - Tap Overwrite")
                (owner.targetFragment as? ResultListener)?.onDialogNegative("dialog_continue_recording", Bundle())
                owner.dismiss()
            }

            else -> {
                // The gesture value separates this close tap from the swipe-down close logged in
                // onSheetHidden.
                Analytics.logEvent("Mobile App - Meeting Recording - Close Recording Dialog") { putString("gesture", "tap_button") }
                owner.dismiss()
            }
        }
    }
}
