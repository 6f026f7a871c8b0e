/*
 * Returns the paging indicator to zero vertical translation, skipping silently when the fragment's
 * view or the indicator cannot be found.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.pager.view.PagerNavigation

internal class ResetPagingIndicatorTranslation(private val fragment: PagerMeetingFragment) : () -> Unit {
    override fun invoke() {
        fragment.view?.findViewById<PagerNavigation>(R.id.pagingIndicator)?.let { split ->
            split.translationY = 0f
        }
    }
}
