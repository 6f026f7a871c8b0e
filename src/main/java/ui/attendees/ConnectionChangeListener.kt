/*
 * Routes a click on an attendee row to the row's view holder. The kind fixed at construction
 * decides the handler: 0 goes to the microphone handler and any other value to the attendee
 * handler, each given the attendee and the clicked view.
 */
package ui.attendees

import android.view.View
import app.attendee.AttendeeItem

/**
 * Click listener of an attendee row: kind 0 is the microphone button, any other kind the row itself.
 */
internal class ConnectionChangeListener(
    private val holder: AttendeeViewHolder,
    private val attendee: AttendeeItem,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> holder.onMicrophoneClick(attendee, view)
            else -> holder.onAttendeeClick(attendee, view)
        }
    }
}
