/*
 * Handles entry of an end-to-end encryption key while joining a meeting, passing the key to
 * EndToEndAttendeeViewModel and reacting to its state. The key is read from keyInputEditText and
 * submitted either from the submit button or from the keyboard's Go action, while any edit clears
 * the current key error. Leaving the meeting and the back button both cancel the join rather than
 * simply closing the screen. The view model's loading, key error and submit-enabled values are
 * observed through AttendeeStateObserver, and its one-shot events pop this screen, show toasts or
 * hand join errors back to the view model.
 */
package net.evvotec.anymeeting.ui.features.meeting.e2e.attendee

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import extensions.viewModel
import app.email.domain.ScrollChangeListener
import app.email.domain.ScrollLayoutChangeListener
import app.email.domain.findNavControllerSafely
import app.email.domain.showTopToastResource
import app.util.event.observeEvent
import bundle.BaseFragment
import e2e.AttendeeStateObserver
import e2e.EndToEndAttendeeViewModel
import e2e.EndToEndClickListener
import e2e.EndToEndEditorActionListener
import net.evvotec.anymeeting.ui.common.widgets.views.ActionButton
import com.necam.mobilemeetings.R

/**
 * End to end encryption enter key in-meeting screen
 */
class EndToEndAttendeeFragment : BaseFragment(R.layout.fragment_end_to_end_attendee) {

    private val requireViewModel: EndToEndAttendeeViewModel by viewModel()

    /**
     * The unused View parameter gives this a click-handler signature; it cancels the pending
     * meeting join.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onLeaveMeetingClicked(view: View?) {
        requireViewModel.cancelMeetingJoin()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onSubmitKeyClicked(view: View?) {
        onSubmitKey()
    }

    /**
     * Submits the key when the keyboard's "Go" action is pressed.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onKeyEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only IME_ACTION_GO is handled. Returning true consumes the action, while false leaves
        // any other action to the editor's default handling.
        return if (actionId == EditorInfo.IME_ACTION_GO) {
            onSubmitKey()
            true
        } else {
            false
        }
    }

    private fun onSubmitKey() {
        // The field text is passed to submitKey unchanged, with no trimming or length check in
        // this fragment.
        val key = requireView().findViewById<EditText>(R.id.keyInputEditText).text.toString()
        requireViewModel.submitKey(key)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same listener class is used here with index 0 and on submitBtn with index 1.
        requireView().findViewById<TextView>(R.id.leaveMeeting)
            ?.setOnClickListener(EndToEndClickListener(this, 0))
        // Both scroll listeners get the same scroll view and input area; one reacts to scrolling
        // and the other to layout changes.
        requireView().findViewById<ScrollView>(R.id.infoScrollView).setOnScrollChangeListener(
            ScrollChangeListener(
                requireView().findViewById<ScrollView>(R.id.infoScrollView),
                requireView().findViewById<View>(R.id.inputArea)
            )
        )
        requireView().findViewById<ScrollView>(R.id.infoScrollView).addOnLayoutChangeListener(
            ScrollLayoutChangeListener(
                requireView().findViewById<ScrollView>(R.id.infoScrollView),
                requireView().findViewById<View>(R.id.inputArea)
            )
        )
        requireView().findViewById<ActionButton>(R.id.submitBtn)
            .setOnClickListener(EndToEndClickListener(this, 1))
        requireView().findViewById<EditText>(R.id.keyInputEditText)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    // unused
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // unused
                }

                // Any edit clears the key error, so a shown error disappears as soon as the user
                // changes the key.
                override fun afterTextChanged(s: Editable?) {
                    s.toString()
                    requireViewModel.clearKeyError()
                }
            })
        val keyInput = requireView().findViewById<EditText>(R.id.keyInputEditText)
        keyInput?.setOnEditorActionListener(EndToEndEditorActionListener(this))

        // The three state streams share one observer class, told apart by the indexes 0, 1 and 2,
        // and each observer lives only as long as the view.
        requireViewModel.loading.observe(viewLifecycleOwner, AttendeeStateObserver(this, 0))
        requireViewModel.keyError.observe(viewLifecycleOwner, AttendeeStateObserver(this, 1))
        requireViewModel.submitEnabled.observe(viewLifecycleOwner, AttendeeStateObserver(this, 2))
        // popBackStack with inclusive true removes endToEndAttendeeFragment itself; if no nav
        // controller is found, nothing happens.
        requireViewModel.mediator.observeEvent(viewLifecycleOwner) {
            this.findNavControllerSafely()?.popBackStack(R.id.endToEndAttendeeFragment, true)
        }
        requireViewModel.message.observeEvent(viewLifecycleOwner) {
            context?.showTopToastResource(it)
        }
        // The fragment only relays joinState events back to the view model's onJoinError.
        requireViewModel.joinState.observeEvent(viewLifecycleOwner) {
            requireViewModel.onJoinError(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Back is taken over so that it cancels the meeting join, the same as the leave action,
        // instead of just popping this screen.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requireViewModel.cancelMeetingJoin()
                }
            }
        )
    }

    companion object {
        const val defaultMode = 0
    }
}
