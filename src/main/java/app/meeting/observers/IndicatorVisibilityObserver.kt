/*
 * Forwards every change of a paging-indicator source to its mediator, ignoring the value and
 * choosing only whether the refresh may show the indicator without its hide timer.
 */
package app.meeting.observers

import androidx.lifecycle.Observer

class IndicatorVisibilityObserver(private val owner: PagingIndicatorVisibilityMediator, private val kind: Int) : Observer<Any> {
    /**
     * Each mediator source is registered with one of these kinds.
     */
    companion object {
        const val INCOMING_VIDEO_COUNT_DATA = 0
        const val CONNECTING_VISIBLE_DATA = 1
        const val SCREEN_SHARE_DATA = 2
        const val VIDEO_DISABLED_DATA = 3
        const val CONTENT_VIDEO_DISABLED_DATA = 4
        const val FULLSCREEN_DATA = 5
        const val IS_IN_SCROLLING_STATE_DATA = 6
        const val ADAPTER_PAGES_COUNT_DATA = 7
        const val ANNOTATION_AVAILABLE_DATA = 8
    }

    override fun onChanged(value: Any) {
        // Kinds 0, 6 and 7 (incoming video, scrolling, page count) pass true; all others,
        // including 8, pass false.
        when (kind) {
            0 -> owner.refreshVisibility(true)
            1 -> owner.refreshVisibility(false)
            2 -> owner.refreshVisibility(false)
            3 -> owner.refreshVisibility(false)
            4 -> owner.refreshVisibility(false)
            5 -> owner.refreshVisibility(false)
            6 -> owner.refreshVisibility(true)
            7 -> owner.refreshVisibility(true)
            else -> owner.refreshVisibility(false)
        }
    }
}
