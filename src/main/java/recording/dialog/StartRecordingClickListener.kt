package recording.dialog

import android.os.Bundle
import android.view.View
import analytics.Analytics
import app.dialog.ResultListener

class StartRecordingClickListener(private val owner: StartRecordingDialog, private val choice: Int) : View.OnClickListener {

    // choice: 0 = confirm start, anything else = close
    override fun onClick(v: View) {
        // Only 0 confirms; every other value, including the 1 from the close icon, just closes.
        when (choice) {
            0 -> {
                Analytics.logEvent("Mobile App - Meeting Recording - Tap Confirm Start Recording")
                (owner.targetFragment as? ResultListener)?.onDialogPositive("dialog_start_recording", Bundle())
                owner.dismiss()
            }

            else -> {
                // The tap_button gesture separates this close from the swipe_down logged by the
                // dialog's onSheetHidden.
                Analytics.logEvent("Mobile App - Meeting Recording - Close Recording Dialog") { putString("gesture", "tap_button") }
                owner.dismiss()
            }
        }
    }
}
