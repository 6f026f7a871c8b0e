/*
 * Turns meeting error events into string resource ids, with the mode choosing whether the event
 * source goes to mapEmailError or mapMeetingNotFound. Each mapper skips null events, events
 * without content and already handled events. It marks an event handled only when it found a
 * resource, so an unmapped error type stays pending for other observers.
 */
package app.meeting.ui

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.error.MeetingError
import app.meeting.error.MeetingError.MeetingErrorType
import app.util.event.Event
import com.necam.mobilemeetings.R

/**
 * Maps meeting error events to message resources; [mode] 1 maps "not found" errors,
 * any other value maps e-mail errors.
 */
class MeetingErrorMessageLiveData(
    private val mapper: MeetingDialogMapper,
    meetingErrorEvent: MutableLiveData<Event<MeetingError>>,
    mode: Int
) :
    MediatorLiveData<Int>() {

    init {
        if (mode != 1) {
            addSource(meetingErrorEvent) { event -> mapEmailError(event) }
        } else {
            addSource(meetingErrorEvent) { event -> mapMeetingNotFound(event) }
        }
    }

    /**
     * Example: EMAIL_INVALID yields validation_email_invalid and handles the event, while
     * NOT_FOUND leaves both the event and the value unchanged.
     */
    internal fun mapEmailError(event: Event<MeetingError>?) {
        val meetingError = event?.content
        if (event != null && meetingError != null && !event.isHandled()) {
            val result = when (meetingError.type) {
                MeetingErrorType.EMAIL_LOGGED_IN -> R.string.error_email_logged_in
                MeetingErrorType.EMAIL_INVALID -> R.string.validation_email_invalid
                else -> null
            }
            if (result != null) {
                // Marking the event handled means a second delivery of the same event emits
                // nothing.
                event.setHandled(true)
                value = result
            }
        }
    }

    internal fun mapMeetingNotFound(event: Event<MeetingError>?) {
        val meetingError = event?.content
        if (event != null && meetingError != null && !event.isHandled()) {
            val result = when (meetingError.type) {
                MeetingErrorType.NOT_FOUND -> R.string.error_meeting_not_found
                else -> null
            }
            if (result != null) {
                event.setHandled(true)
                value = result
            }
        }
    }
}
