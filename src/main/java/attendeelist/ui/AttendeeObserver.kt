/*
 * Forwards each value from an observed LiveData to one of the fragment's update methods, chosen by
 * a target code. Values are cast without checks, so the code must match the source's value type,
 * or the cast throws. Any code other than the three named ones goes to onEnabledChanged.
 */
package attendeelist.ui

import androidx.lifecycle.Observer
import app.attendee.AttendeeItem
import model.AttendeeJoinRequest
import net.evvotec.anymeeting.ui.features.meeting.attendeelist.AttendeeFragment

internal class AttendeeObserver(
    private val fragment: AttendeeFragment,
    private val target: Int,
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (target) {
            ATTENDEES -> fragment.onAttendeesUpdated(value as List<AttendeeItem>)
            PENDING -> fragment.onPendingListChanged(value as List<AttendeeJoinRequest>)
            TITLE -> fragment.setToolbarTitle(value as String)
            else -> fragment.onEnabledChanged(value as Boolean)
        }
    }

    private companion object {
        const val ATTENDEES = 2
        const val PENDING = 0
        const val TITLE = 1
    }
}
