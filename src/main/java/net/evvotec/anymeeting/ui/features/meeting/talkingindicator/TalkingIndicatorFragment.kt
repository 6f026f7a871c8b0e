/*
 * Shows the talking-indicator layout and observes the attendee names from AttendeeNamesViewModel
 * for as long as its view exists.
 */
package net.evvotec.anymeeting.ui.features.meeting.talkingindicator

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.util.observer.ObserverDispatcher
import com.necam.mobilemeetings.R
import extensions.viewModel
import meeting2.AttendeeNamesViewModel

class TalkingIndicatorFragment : Fragment(R.layout.fragment_talking_indicator) {
    private val viewModel by viewModel<AttendeeNamesViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ObserverDispatcher is given this fragment, and the observation ends when
        // viewLifecycleOwner is destroyed.
        viewModel.attendeeNames.observe(viewLifecycleOwner, ObserverDispatcher(this))
    }

    private fun updateAttendeeNames(attendeeNames: List<String>?) {
    }
}
