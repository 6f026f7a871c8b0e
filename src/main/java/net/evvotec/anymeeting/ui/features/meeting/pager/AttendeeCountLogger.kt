/*
 * Writes the current attendee count into the bundle under attendee_count, using 0 while no
 * attendee status is available.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

import android.os.Bundle

internal class AttendeeCountLogger(private val fragment: PagerMeetingFragment) : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        bundle.putInt("attendee_count", fragment.viewModel.attendeeStatus.value?.attendeeCount ?: 0)
    }
}
