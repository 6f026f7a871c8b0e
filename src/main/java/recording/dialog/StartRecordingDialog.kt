/*
 * Bottom sheet confirming a recording start; the start button and close icon get
 * StartRecordingClickListener instances that log, report and dismiss, while a swipe-down close is
 * logged here.
 */
package recording.dialog

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.core.view.isVisible
import analytics.Analytics
import bundle.BaseBottomSheetDialogFragment
import com.necam.mobilemeetings.R

class StartRecordingDialog : BaseBottomSheetDialogFragment() {

    override fun getLayoutResId(): Int = R.layout.dialog_start_recording

    override fun onSheetHidden() {
        Analytics.logEvent("Mobile App - Meeting Recording - Close Recording Dialog") { putString("gesture", "swipe_down") }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.startRecordingButton).setOnClickListener(StartRecordingClickListener(this, 0))
        // Choice 1 reaches the listener's else branch, the tap_button close.
        requireView().findViewById<ImageView>(R.id.recordingDialogClose).setOnClickListener(StartRecordingClickListener(this, 1))
        // Unlike ContinueRecordingDialog, only orientation decides here, so the image hides in any
        // landscape, tablets included.
        requireView().findViewById<View>(R.id.recordingImage).isVisible = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
    }
}
