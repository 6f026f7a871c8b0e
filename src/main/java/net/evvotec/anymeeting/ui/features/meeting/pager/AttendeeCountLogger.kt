package net.evvotec.anymeeting.ui.features.meeting.pager

import android.os.Bundle

private class AttendeeCountLogger(private val fragment: PagerMeetingFragment) : (Bundle) -> Unit {
    /**
     * Writes 0 when attendee info has not been emitted yet.
     */
    override fun invoke(bundle: Bundle) {
        bundle.putInt("attendee_count", fragment.getMeetingViewModel().attendeeInfo.value?.attendeeCount ?: 0)
    }
}
