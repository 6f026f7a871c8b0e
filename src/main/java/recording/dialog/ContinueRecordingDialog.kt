/*
 * Bottom sheet asking whether to append to or overwrite a recording; it wires three views to
 * ContinueRecordingClickListener, which reports the choice and dismisses the sheet, and logs a
 * swipe_down close itself.
 */
package recording.dialog

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.core.view.isVisible
import analytics.Analytics
import bundle.BaseBottomSheetDialogFragment
import com.necam.mobilemeetings.R
import app.email.domain.isTablet
import app.util.display.isLandscape

class ContinueRecordingDialog : BaseBottomSheetDialogFragment() {

    override fun getLayoutResId(): Int = R.layout.dialog_continue_recording

    override fun onSheetHidden() {
        Analytics.logEvent("Mobile App - Meeting Recording - Close Recording Dialog") { putString("gesture", "swipe_down") }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.continueRecordingButton).setOnClickListener(ContinueRecordingClickListener(this, 0))
        requireView().findViewById<Button>(R.id.overwriteRecordingButton).setOnClickListener(ContinueRecordingClickListener(this, 1))
        // Choice 2 falls into the listener's else branch, the tap_button close.
        requireView().findViewById<ImageView>(R.id.recordingDialogClose).setOnClickListener(ContinueRecordingClickListener(this, 2))
        // The image hides only on a phone in landscape: a tablet in landscape keeps it, and
        // portrait always shows it.
        requireView().findViewById<View>(R.id.recordingImage).isVisible = !requireContext().isLandscape() || isTablet()
    }
}
