/*
 * Screen for an outgoing screen share whose stop control, once the view exists, asks the view
 * model to stop sharing.
 */
package app.meeting.screenshareout

import android.os.Bundle
import extensions.ViewModelFactory
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.necam.mobilemeetings.R

class ScreenShareOutFragment : Fragment(R.layout.fragment_screen_share_out) {
    private val viewModel: ScreenShareOutViewModel by viewModels { ViewModelFactory }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.screenShareStop)
            .setOnClickListener(::onStopClick)
    }

    /**
     * Takes the clicked View only so it fits setOnClickListener as a function reference; the view
     * is not used.
     */
    internal fun onStopClick(view: View) = viewModel.stopScreenShare()
}
