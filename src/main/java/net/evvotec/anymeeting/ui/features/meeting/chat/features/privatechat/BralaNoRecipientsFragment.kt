/*
 * Lets the user pick a private chat recipient from a searchable attendee list and then moves on
 * with that choice stored in ChatViewModel. Text typed in the search toolbar goes to the view
 * model as the search query, and the view model's attendees LiveData refills the adapter through
 * onRecipientsChanged. The adapter calls back into this fragment when an attendee or everyone is
 * chosen, and each choice is recorded in the view model before navigating.
 */
package net.evvotec.anymeeting.ui.features.meeting.chat.features.privatechat

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.attendee.AttendeeItem
import app.chat.ChatRecipient
import extensions.viewModel
import app.email.domain.hideKeyboard
import app.email.domain.navigateWithDirections
import app.email.domain.popBackStack
import bundle.BaseFragment
import meeting.chat.AttendeeAdapter
import meeting.chat.ChatViewModel
import net.evvotec.anymeeting.ui.common.widgets.views.SearchToolbar
import com.necam.mobilemeetings.R

class BralaNoRecipientsFragment : BaseFragment(R.layout.fragment_meeting_chat_recipients),
    AttendeeAdapter.Listener {

    private val requireViewModel: ChatViewModel by viewModel()

    private val adapter = AttendeeAdapter(this)

    /**
     * Stores the chosen recipient in the view model first, then navigates to BralaNoFragment with
     * the argument true.
     */
    override fun onAttendeeSelected(recipient: ChatRecipient) {
        requireViewModel.onAttendeeSelected(recipient)
        navigateWithDirections(ActionBralaNoRecipientsFragmentToBralaNoFragment(true))
    }

    override fun onSendToEveryone() {
        // Passing null as the recipient is how the choice of everyone is recorded, and the
        // navigation is the same as for a single attendee.
        requireViewModel.onAttendeeSelected(null)
        navigateWithDirections(ActionBralaNoRecipientsFragmentToBralaNoFragment(true))
    }

    override fun onResume() {
        super.onResume()
        // The callback is bound to viewLifecycleOwner, so it goes away with the view; while
        // enabled it replaces default back handling and only pops this screen.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    popBackStack()
                }
            },
        )
    }

    override fun onStop() {
        super.onStop()
        // The view can be null once it is destroyed, and the safe calls then skip hiding the
        // keyboard.
        view?.findViewById<EditText>(R.id.recipientFilter)?.hideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no item animator, list updates from setItems are drawn without change animations.
        requireView().findViewById<RecyclerView>(R.id.recipientsList).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.recipientsList).adapter = adapter
        requireView().findViewById<SearchToolbar>(R.id.searchToolbar).setListener {
            requireViewModel.setSearchQuery(it)
        }
        // Each emission replaces the whole adapter list, and updates stop when the view lifecycle
        // ends.
        requireViewModel.attendees.observe(viewLifecycleOwner, Observer { onRecipientsChanged(it) })
    }

    internal fun onRecipientsChanged(list: List<AttendeeItem>) {
        adapter.setItems(list)
    }
}
