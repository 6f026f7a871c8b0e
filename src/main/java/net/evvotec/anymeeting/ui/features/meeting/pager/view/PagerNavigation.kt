package net.evvotec.anymeeting.ui.features.meeting.pager.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.viewpager2.widget.ViewPager2

/**
 * The meeting's page navigation row: the screen-share indicator (@id/screenShareIndicator) and
 * the page dots, which follow the pager attached here.
 */
class PagerNavigation(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val dots: PagerDotIndicator?
        get() = children.filterIsInstance<PagerDotIndicator>().firstOrNull()

    fun attachPager(pager: ViewPager2) {
        dots?.attachToPager(pager)
    }

    fun detachPager() {
        dots?.detachFromPager()
    }
}
