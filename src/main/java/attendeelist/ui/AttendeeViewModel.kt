/*
 * Holds the attendee screen's state and turns user actions into interactor calls. Alert and
 * text-input dialogs are requested by pushing one-shot events into two LiveData fields instead of
 * being shown directly. Mute and remove first check host rights or the canMuteOthers setting, and
 * on refusal post a not-allowed dialog instead. A draft waiting-room message and a
 * skip-mute-confirmation choice are kept in memory for the life of this ViewModel.
 */
package attendeelist.ui

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import analytics.Analytics
import app.attendee.AttendeeItem
import app.dialog.AlertMessage
import app.dialog.EditTextDialogData
import app.domain.meeting.AttendeeInteractor
import app.domain.meeting.AttendeeServiceImpl
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.meeting.attendees.AttendeeListMediator
import app.meeting.attendees.NotificationEventsMediator
import app.meeting.dialogs.MeetingDialogMapper
import app.util.event.Event
import app.util.event.map2
import app.util.event.postEvent
import app.util.event.setEvent
import com.necam.mobilemeetings.R
import resources.ResourcesProvider
import kotlinx.coroutines.launch

internal class AttendeeViewModel(
    private val resources: ResourcesProvider,
    val attendeeInteractor: AttendeeInteractor,
    meetingInteractor: MeetingInteractor,
    configInteractor: MeetingConfigInteractor,
    mapper: MeetingDialogMapper,
) : ViewModel() {
    val dialogs = MutableLiveData<Event<AlertMessage>>()
    val messageDialogs = MutableLiveData<Event<EditTextDialogData>>()
    /**
     * Needs the interactor to be an AttendeeServiceImpl; any other implementation throws here
     * during construction.
     */
    val attendees = (attendeeInteractor as AttendeeServiceImpl).getJoinRequests()
    /**
     * map2 { it } passes the participant values through unchanged.
     */
    val attendeeItems = AttendeeListMediator(mapper, meetingInteractor.attendeeList, meetingInteractor.participant.map2 { it })

    /**
     * The title is recomputed from the attendee count each time the list changes.
     */
    val title = attendeeItems.map2 { attendees -> mapper.attendeesTitle(attendees.size) }
    val meetingState = NotificationEventsMediator(meetingInteractor.meetingControls)
    /**
     * True while screen sharing is not active.
     */
    val restrictedMode = configInteractor.observeScreenShareActive().map2 { !it }
    /**
     * Lets the message dialog reopen with unsent text; cleared only after a successful send.
     */
    private var pendingJoinMessage: String? = null
    private var skipMuteConfirmation: Boolean = false

    private fun canManageAttendees(): Boolean {
        // Hosts always pass. For others, a null settings value or a null canMuteOthers also
        // passes, since only an explicit false fails the != false test.
        return attendeeInteractor.isHost() || attendeeInteractor.getSettings().value?.canMuteOthers != false
    }

    private fun showNotAllowedDialog() {
        dialogs.postEvent(
            AlertMessage(
                resources,
                title = R.string.dialog_mute_others_not_allowed_title,
                message = R.string.dialog_mute_others_not_allowed_message,
                acceptButton = android.R.string.ok,
            )
        )
    }

    fun canMuteAttendee(attendeeItem: AttendeeItem): Boolean {
        // Stricter than canManageAttendees: only a host may mute, and never another host.
        return attendeeInteractor.isHost() && !attendeeItem.isHost
    }

    fun sendJoinMessage(text: String?) {
        // Stored before sending so the draft survives a failure; a null text clears it and sends
        // nothing.
        pendingJoinMessage = text
        text?.let {
            Analytics.logSimpleEvent("Mobile App - Meeting Attendees - Send Message to Waiting Room")

            viewModelScope.launch {
                // On a false result the draft stays for the next showJoinMessageDialog.
                if (attendeeInteractor.sendJoinMessage(it)) pendingJoinMessage = null
            }
        }
    }

    fun acceptRequest(id: String) {
        attendeeInteractor.acceptJoinRequest(id)
    }

    fun muteAttendee(id: String) {
        if (!canManageAttendees()) {
            showNotAllowedDialog()
            return
        }

        viewModelScope.launch {
            attendeeInteractor.muteAttendee(id)
        }
    }

    fun onAcceptAllClick() {
        Analytics.logSimpleEvent("Mobile App - Meeting Attendees - Accept All Join Requests")
        attendeeInteractor.acceptAllJoinRequests()
    }

    /** Declines every pending request; with [sendMessage] the waiting-room message dialog opens first. */
    fun doDeclineAll(sendMessage: Boolean) {
        // The message dialog is only requested here; the declines below start at once without
        // waiting for it.
        if (sendMessage) showJoinMessageDialog()
        // Starts one coroutine per pending request; with no value yet, nothing is declined.
        attendees.value?.forEach { request ->
            viewModelScope.launch {
                (attendeeInteractor as AttendeeServiceImpl).respondToJoinRequest(request.id, request.email)
            }
        }
    }

    fun kickAttendee(id: String) {
        if (!canManageAttendees()) {
            showNotAllowedDialog()
            return
        }
        viewModelScope.launch {
            attendeeInteractor.kickAttendee(id)
        }
    }

    /**
     * Only asks for confirmation; nothing is declined here.
     */
    fun declineAllRequests() {
        dialogs.postEvent(
            AlertMessage(
                resources,
                title = R.string.decline_requests_dialog_title,
                message = R.string.decline_requests_dialog_message,
                checkBoxRes = R.string.decline_requests_dialog_checkbox,
                id = "dialog_decline_all_join_requests",
                acceptButton = R.string.button_join_requests_decline_all,
                cancelButton = android.R.string.cancel,
            )
        )
    }

    fun muteAttendeeWithPreference(
        attendeeId: String,
        doNotShowAgain: Boolean,
    ) {
        // Stored before the permission check in muteAttendee, so the choice sticks even if this
        // mute is refused.
        skipMuteConfirmation = doNotShowAgain
        muteAttendee(attendeeId)
    }

    fun toggleAttendeeMute(attendee: AttendeeItem) {
        // Three cases: the current user toggles their own mic, an unmuted other attendee goes
        // through the mute flow, and a muted other attendee falls through with no action.
        when {
            attendee.isCurrentUser -> {
                // isMuted is the target state. Example: currently muted (true) gives false,
                // meaning an unmute request.
                val isMuted = !attendee.isAudioMuted
                // Unmuting is blocked only for a non-host whose canUnmuteAudio is explicitly
                // false; null settings allow it.
                if (!isMuted && !attendeeInteractor.isHost() && attendeeInteractor.getSettings().value?.canUnmuteAudio == false) {
                    dialogs.postEvent(
                        AlertMessage(
                            resources,
                            title = R.string.dialog_unmute_not_allowed_title,
                            message = R.string.dialog_unmute_not_allowed_message,
                            acceptButton = android.R.string.ok,
                        )
                    )
                    return
                }
                viewModelScope.launch {
                    attendeeInteractor.setMicMuted(isMuted)
                }
            }
            !attendee.isAudioMuted -> {
                if (!canManageAttendees()) {
                    showNotAllowedDialog()
                    return
                }
                // Once "do not show again" was ticked, the mute goes straight through without
                // confirmation.
                if (skipMuteConfirmation) {
                    muteAttendee(attendee.id)
                } else {
                    dialogs.setEvent(
                        AlertMessage(
                            resources,
                            literalMessage = resources.getString(R.string.confirmation_mute_user, attendee.name),
                            checkBoxRes = R.string.dialog_do_not_show_again,
                            id = "dialog_confirm_mute",
                            acceptButton = R.string.button_mute,
                            cancelButton = R.string.button_cancel,
                            data = Bundle().apply {
                                // Uses the same key as AttendeeActionListener's remove
                                // confirmation.
                                putString("KEY_ATTENDEE_ID", attendee.id)
                            }
                        )
                    )
                }
            }
        }
    }

    fun showJoinMessageDialog() {
        // Offers at most 140 characters, pre-filled with any draft kept from an earlier unsent or
        // failed send.
        messageDialogs.setEvent(
            EditTextDialogData(
                id = "dialog_join_request_message",
                title = R.string.dialog_join_request_message_title,
                hint = R.string.dialog_join_request_message_hint,
                positiveButton = R.string.label_send,
                maxTextLength = 140,
                showTextCounter = true,
                initialText = pendingJoinMessage
            )
        )
    }
}
