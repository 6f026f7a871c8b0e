/*
 * The home screen's content fragment shows meeting details and reacts to taps. In onViewCreated it
 * ties each view-model LiveData to a HomeContentObserver chosen by an action code, and gives each
 * button a HomeActionClickListener. Copy and share taps go through the companion helpers to the
 * view model, which emits one-shot events back. The fragment observes those events to fill the
 * clipboard or open a share sheet. Each onResume asks the view model to re-check for an active
 * meeting, which updates the start button text.
 */
package app.home

import analytics.Analytics
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import extensions.ViewModelFactory
import app.email.domain.copyToClipboard
import app.email.domain.shareText
import app.email.domain.showToast
import app.util.event.observeEvent
import bundle.BaseFragment
import com.necam.mobilemeetings.R
import kotlinx.android.synthetic.main.fragment_home_content.*

class HomeContentFragment : BaseFragment(R.layout.fragment_home_content), MeetingCodeReceiver {

    // The view model is scoped to this fragment and built by ViewModelFactory.
    private val viewModel: HomeContentViewModel by viewModels { ViewModelFactory }

    // Meeting codes from the receiver interface are passed on to the view model, where they feed
    // into the active-meeting state.
    override fun setMeetingCode(meetingCode: String) {
        viewModel.setMeetingCode(meetingCode)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the start button reflects a meeting that was started or
        // ended while the screen was hidden.
        viewModel.checkActiveMeeting()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up view
        viewModel.hasActiveMeeting.observe(
            viewLifecycleOwner,
            HomeContentObserver(this, 0),
        )
        // Action codes 1, 2 and 3 route the URL to its text view, the number to the phone text,
        // and the dial-in details to the phone's click listener.
        viewModel.meetingUrl.observe(
            viewLifecycleOwner,
            HomeContentObserver(this, 1),
        )
        viewModel.dialInNumber.observe(
            viewLifecycleOwner,
            HomeContentObserver(this, 2),
        )
        viewModel.dialInDetails.observe(
            viewLifecycleOwner,
            HomeContentObserver(this, 3),
        )

        // Subscribe for commands
        viewModel.copyEvents.observeEvent(viewLifecycleOwner) {
            // Both the copy and the toast are skipped if the fragment has lost its context.
            context?.copyToClipboard(getString(R.string.profile_meeting_info), it)
            context?.showToast(getString(R.string.profile_toast_copied))
        }
        viewModel.shareEvents.observeEvent(viewLifecycleOwner) {
            context?.shareText(
                title = getString(R.string.meeting_share_subject),
                subject = getString(R.string.meeting_share_title),
                text = it
            )
        }

        // Subscribe for click events
        copyIcon.setOnClickListener(
            HomeActionClickListener(this, 0)
        )
        shareIcon.setOnClickListener(
            HomeActionClickListener(this, 1)
        )
        // The safe calls on the start and join buttons skip wiring when those synthetic views
        // resolve to null.
        startBtn?.setOnClickListener(
            HomeActionClickListener(this, 2)
        )
        joinBtn?.setOnClickListener(
            HomeActionClickListener(this, 3)
        )
    }

    companion object {
        /**
         * These are static so the click listener can reach the private view model through the
         * fragment. The view parameter is unused.
         */
        @JvmStatic
        fun shareMeetingInfo(
            fragment: HomeContentFragment,
            @Suppress("UNUSED_PARAMETER") view: View
        ) {
            // The view model answers with a share event, which the observer set up in
            // onViewCreated turns into a share sheet.
            fragment.viewModel.shareMeetingInfo()
            Analytics.logEvent("Press Share meeting info")
        }

        @JvmStatic
        fun copyMeetingInfo(
            fragment: HomeContentFragment,
            @Suppress("UNUSED_PARAMETER") view: View
        ) {
            fragment.viewModel.copyMeetingInfo()
            Analytics.logEvent("Press Copy meeting info")
        }
    }
}
