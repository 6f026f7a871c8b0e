/*
 * Shows a meeting's attendees and pending join requests, and turns the user's taps into calls on
 * AttendeeViewModel. Each LiveData from the view model is bound to the view lifecycle through an
 * AttendeeObserver. The observer is built with a target index, and the three small functions at
 * the end of the class pass the new lists or the enabled flag to the adapter. Confirmation and
 * text-input dialogs come from view model events. Their results return through onDialogPositive,
 * where the dialog id chooses the view model action. Inviting others goes through the parent pager
 * fragment's view model, which sends back a share event.
 */
package net.evvotec.anymeeting.ui.features.meeting.attendeelist

import analytics.Analytics
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.attendee.AttendeeItem
import app.dialog2.MessageDialog
import app.dialog2.TextInputDialogFragment
import app.email.domain.installInsetsListener
import app.email.domain.setVisible
import app.email.domain.shareText
import app.email.domain.showDialogFragment
import app.util.event.observeEvent
import attendeelist.ui.AttendeeAdapter
import attendeelist.ui.AttendeeActionListener
import attendeelist.ui.AttendeeObserver
import attendeelist.ui.AttendeeViewModel
import extensions.viewModel
import bundle.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.necam.mobilemeetings.R
import kotlinx.coroutines.launch
import model.AttendeeJoinRequest
import net.evvotec.anymeeting.ui.features.meeting.pager.PagerMeetingViewModel

class AttendeeFragment : BaseFragment(R.layout.fragment_attendee_list, showTitle = true),
    AttendeeAdapter.AttendeeListListener {

    /**
     * Scoped to this fragment, so the attendee state lasts across view recreation but not beyond
     * the fragment.
     */
    private val attendeeViewModel by viewModel<AttendeeViewModel>()
    /**
     * The owner lambda scopes this view model to the parent fragment, so this fragment shares its
     * instance with the pager.
     */
    private val parentViewModel by viewModel<PagerMeetingViewModel>(
        { requireParentFragment() }
    )

    /**
     * Created once per fragment instance, not per view, and it reports list interactions back to
     * this fragment as its listener.
     */
    private val attendeeAdapter = AttendeeAdapter(this)

    companion object {
        const val NO_FLAGS = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment never gets onCreateOptionsMenu, and the invite item never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.attendee_options, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter outlives each view, so it is detached here to drop the RecyclerView's
        // reference to it when the view is torn down.
        requireView().findViewById<RecyclerView>(R.id.attendeeList).adapter = null
    }

    override fun onDialogPositive(id: String, data: Bundle) {
        super.onDialogPositive(id, data)
        // Only the ids listed here are handled. A positive result from any other dialog does
        // nothing beyond the base class.
        when (id) {
            "dialog_confirm_mute" -> {
                // The check box value defaults to false when the dialog sent none, so the mute
                // preference is only set when the user ticks it.
                attendeeViewModel.muteAttendeeWithPreference(data.getString("KEY_ATTENDEE_ID").orEmpty(), data.getBoolean("check_box", false))
                Analytics.logEvent("Mobile App - Meeting Attendees - Confirm Mute Attendee in a Dialog")
            }
            "dialog_confirm_kick" -> {
                attendeeViewModel.kickAttendee(data.getString("KEY_ATTENDEE_ID").orEmpty())
                Analytics.logEvent("Mobile App - Meeting Attendees - Confirm Remove Attendee in a Dialog")
            }
            "dialog_join_request_message" -> attendeeViewModel.sendJoinMessage(
                data.getString("edit_text")
            )
            "dialog_decline_all_join_requests" -> {
                // Same check-box default as the mute dialog, passed through as the decline-all
                // option.
                attendeeViewModel.doDeclineAll(data.getBoolean("check_box", false))
            }
        }
    }

    /**
     * Returns true only for the invite item. Every other item goes to the base class, which
     * decides whether it was consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.invite -> {
                Analytics.logEvent("Mobile App - Meeting - Tap Invite others in Attendee list")
                // Sharing is started through the parent view model; the text to share comes back
                // via shareEvent, which is observed in onViewCreated.
                parentViewModel.onShareClick()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        // Logged on every start, so returning to the screen counts as a new view of it.
        Analytics.logScreenChange(this, "attendees")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.installInsetsListener()

        with(requireView().findViewById<RecyclerView>(R.id.attendeeList)) {
            // Turning off item animations means list updates redraw the rows in place, without
            // change animations.
            itemAnimator = null
            adapter = attendeeAdapter
        }

        // AttendeeObserver targets: 0 the join requests, 1 the title, 2 the attendees, 3 the enabled state.
        attendeeViewModel.attendeeItems.observe(viewLifecycleOwner, AttendeeObserver(this, 2))
        attendeeViewModel.restrictedMode.observe(viewLifecycleOwner, AttendeeObserver(this, 3))
        attendeeViewModel.attendees.observe(viewLifecycleOwner, AttendeeObserver(this, 0))
        attendeeViewModel.title.observe(viewLifecycleOwner, AttendeeObserver(this, 1))
        attendeeViewModel.dialogs.observeEvent(viewLifecycleOwner) { alert ->

            context?.let {
                MessageDialog.newInstance(
                    it,
                    id = alert.id.orEmpty(),
                    message = alert.message,
                    title = alert.title,
                    titleResId = null,
                    data = alert.data,
                    styleResId = alert.style,
                    checkBoxText = alert.checkBox,
                    positiveButtonResId = alert.acceptButton,
                    neutralButtonResId = alert.neutralButton,
                    negativeButtonResId = alert.cancelButton,
                ).showDialogFragment(this)
            }
        }
        attendeeViewModel.messageDialogs.observeEvent(viewLifecycleOwner) {
            TextInputDialogFragment.newInstance(
                it.id,
                it.title,
                null,
                it.initialText,
                it.hint,
                it.positiveButton,
                it.negativeButton,
                it.maxTextLength,
                it.showTextCounter
            ).showDialogFragment(this)
        }
        // A second observer on attendees rebuilds the options menu each time the list changes.
        attendeeViewModel.attendees.observe(viewLifecycleOwner) {
            activity?.invalidateOptionsMenu()
        }
        // Observed only to keep the mediator active, so that it consumes join-request events.
        attendeeViewModel.meetingState.observe(viewLifecycleOwner) { }
        // Opens the system share flow with the message the parent view model built. This is
        // skipped if the fragment is no longer attached to a context.
        parentViewModel.shareEvent.observeEvent(viewLifecycleOwner) { message ->
            context?.shareText(
                getString(R.string.meeting_share_subject),
                message,
                title = getString(R.string.meeting_share_title)
            )
        }
    }

    override fun onAcceptJoinRequest(data: AttendeeJoinRequest) {
        attendeeViewModel.acceptRequest(data.id.orEmpty())
    }

    override fun onDeclineJoinRequest(data: AttendeeJoinRequest) {
        // Runs in the view lifecycle scope, so the decline work is cancelled if the view is
        // destroyed first.
        viewLifecycleOwner.lifecycleScope.launch { onJoinDecline(attendeeViewModel, data) }
    }

    override fun onJoinActionClick(@IdRes id: Int) {
        when (id) {
            R.id.sendJoinMessage -> attendeeViewModel.showJoinMessageDialog()
            R.id.acceptAll -> attendeeViewModel.onAcceptAllClick()
            R.id.declineAll -> attendeeViewModel.declineAllRequests()
        }
    }

    override fun onAttendeeMuteClick(data: AttendeeItem) {
        // Tapping a muted attendee other than the user doesn't unmute them. It only passes their
        // name to the parent view model, and nothing is logged.
        if (!data.isCurrentUser && data.isAudioMuted) {
            parentViewModel.setAttendeeName(data.name)
            return
        }
        Analytics.logEvent(
            if (data.isAudioMuted) "Mobile App - Meeting Attendees - Tap on UnMute Attendee in a List" else "Mobile App - Meeting Attendees - Tap on Mute Attendee in a List"
        ) {
            putString("current_user", data.isCurrentUser.toString())
        }
        attendeeViewModel.toggleAttendeeMute(data)
    }

    override fun onAttendeeClick(data: AttendeeItem) {
        Analytics.logEvent("Mobile App - Meeting Attendees - Tap on Attendee Cell") {
            putString("current_user", data.isCurrentUser.toString())
        }
        // No sheet opens for an attendee the user can't mute if they are already muted or
        // disconnected. For example, a muted attendee with canMuteAttendee false returns here,
        // because the sheet would have no mute item and no remove item to show.
        if (!attendeeViewModel.canMuteAttendee(data) && (data.isAudioMuted || !data.isConnected)) return

        val root = layoutInflater.inflate(
            R.layout.bottom_sheet_layout,
            view as? ViewGroup, false
        )

        root.findViewById<TextView>(R.id.attendeeName).text = data.name

        // The mute item shows only for an attendee who is connected and not muted. The remove item
        // depends only on the mute permission.
        root.findViewById<TextView>(R.id.muteItem).setVisible(
            !data.isAudioMuted && data.isConnected
        )
        root.findViewById<TextView>(R.id.removeItem).setVisible(
            attendeeViewModel.canMuteAttendee(data)
        )

        // This is null when the fragment has no context, so every later sheet call is null-safe
        // and does nothing in that case.
        val sheet = context?.let {
            BottomSheetDialog(it)
        }
        sheet?.setContentView(root)

        // Forces the sheet fully open so that both action items can be seen at once.
        sheet?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        root.findViewById<TextView>(R.id.muteItem).setOnClickListener(
            AttendeeActionListener(this, sheet, data, AttendeeActionListener.MUTE)
        )
        // Removal first raises the confirm kick dialog; the kick itself happens in the dialog
        // result handler.
        root.findViewById<TextView>(R.id.removeItem).setOnClickListener(
            AttendeeActionListener(this, sheet, data, AttendeeActionListener.REMOVE)
        )
        sheet?.show()
    }

    /**
     * Mutes the attendee by id, without the preference check box used by the confirm dialog, and
     * then closes the sheet if there is one.
     */
    fun onMuteSheetItemClick(data: AttendeeItem, sheet: BottomSheetDialog?, view: View) {
        Analytics.logEvent("Mobile App - Meeting Attendees - Tap on Mute Attendee in a Sheet") {
            putString("current_user", data.isCurrentUser.toString())
        }
        attendeeViewModel.muteAttendee(data.id)
        sheet?.dismiss()
    }

    /**
     * Replaces the adapter's attendee rows with the given list.
     */
    fun onAttendeesUpdated(attendees: List<AttendeeItem>) = attendeeAdapter.setAttendees(attendees)

    /**
     * Replaces the adapter's join-request rows with the given list.
     */
    fun onPendingListChanged(requests: List<AttendeeJoinRequest>) = attendeeAdapter.setRequests(requests)

    /**
     * Turns the adapter's row actions on or off together.
     */
    fun onEnabledChanged(enabled: Boolean) = attendeeAdapter.setActionsEnabled(enabled)
}
