/*
 * Converts one source's events into dialog messages posted on the owning JoinStatusProvider.
 */
package meetingstate

import androidx.lifecycle.Observer
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.error.MeetingFailureException
import app.util.event.Event
import app.util.event.setEvent

class ObserverAdapter(
    private val owner: JoinStatusProvider,
    private val dataMapper: MeetingDialogMapper,
    private val type: Int
) : Observer<Any?> {

    /**
     * The casts are unchecked, so type must match the source it was attached to; every type other
     * than 0 takes the failure branch.
     */
    override fun onChanged(data: Any?) {
        when (type) {
            // Any unhandled event shows the dialog, whether its content is true or false.
            0 -> (data as Event<Boolean>).getContentIfNotHandled()?.let { owner.setEvent(dataMapper.muteWithEchoDialog()) }
            else -> {
                val event = data as Event<MeetingFailureException>
                event.consumeIf {
                    if (event.content?.type == MeetingFailureException.FailureType.USER_ACTION_FAILED) {
                        owner.setEvent(dataMapper.lowBandwidthDialog())
                        return@consumeIf true
                    }
                    // Failures of other types are reported as not handled.
                    return@consumeIf false
                }
            }
        }
    }
}
