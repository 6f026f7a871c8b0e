/*
 * Moves the notifications container back to its laid-out vertical position; it does nothing if the
 * fragment has no view or the container is absent.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.pager.view.NotificationsContainer

internal class ResetNotificationsTranslation(private val fragment: PagerMeetingFragment) : () -> Unit {
    override fun invoke() {
        fragment.view?.findViewById<NotificationsContainer>(R.id.notificationsContainer)?.let { split ->
            split.translationY = 0f
        }
    }
}
