/*
 * Drives a paging indicator's visibility from meeting, layout and pager sources, each wrapped by
 * an IndicatorVisibilityObserver that calls refreshVisibility. The indicator is suppressed with at
 * most one page, while connecting, or while annotation is available. In full screen and not
 * scrolling it is shown only briefly and hidden by a coroutine timer after three seconds; outside
 * that state it stays shown. The timer runs in the supplied scope and is cancelled on every
 * refresh.
 */
package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.meeting.model2.VideoData
import app.util.event.distinctUntilChanged2
import app.util.event.isTrue
import app.util.event.map2
import app.util.event.setValueIfChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PagingIndicatorVisibilityMediator(
    private val viewModelScope: CoroutineScope,
    private val connectingVisible: LiveData<Boolean>,
    private val fullScreen: LiveData<Boolean>,
    private val isInScrollingState: LiveData<Boolean>,
    private val adapterPagesCount: MutableLiveData<Int>,
    private val annotationAvailable: LiveData<Boolean>,
    screenShareData: LiveData<VideoData?>,
    isVideoDisabled: LiveData<Boolean>,
    isContentVideoDisabled: LiveData<Boolean>,
    incomingVideoCount: LiveData<Int>
) : MediatorLiveData<Boolean>() {

    private var visibilityTimer: Job? = null

    init {
        //FALSE as default
        value = false
        // Incoming video is reduced to count > 0, and screen share below to non-null.
        addSource(
            incomingVideoCount.map2 { count -> count > 0 }.distinctUntilChanged2(),
            IndicatorVisibilityObserver(this, IndicatorVisibilityObserver.INCOMING_VIDEO_COUNT_DATA)
        )
        addSource(connectingVisible, IndicatorVisibilityObserver(this, IndicatorVisibilityObserver.CONNECTING_VISIBLE_DATA))
        addSource(
            screenShareData.map2 { it != null }.distinctUntilChanged2(),
            IndicatorVisibilityObserver(this, IndicatorVisibilityObserver.SCREEN_SHARE_DATA)
        )
        addSource(
            isVideoDisabled.distinctUntilChanged2(),
            IndicatorVisibilityObserver(this, IndicatorVisibilityObserver.VIDEO_DISABLED_DATA)
        )
        addSource(
            isContentVideoDisabled.distinctUntilChanged2(),
            IndicatorVisibilityObserver(this, IndicatorVisibilityObserver.CONTENT_VIDEO_DISABLED_DATA)
        )
        addSource(
            fullScreen.distinctUntilChanged2(),
            IndicatorVisibilityObserver(this, IndicatorVisibilityObserver.FULLSCREEN_DATA)
        )
        addSource(
            isInScrollingState.distinctUntilChanged2(),
            IndicatorVisibilityObserver(this, IndicatorVisibilityObserver.IS_IN_SCROLLING_STATE_DATA)
        )
        addSource(
            adapterPagesCount.distinctUntilChanged2(),
            IndicatorVisibilityObserver(this, IndicatorVisibilityObserver.ADAPTER_PAGES_COUNT_DATA)
        )
        addSource(
            annotationAvailable.distinctUntilChanged2(),
            IndicatorVisibilityObserver(this, IndicatorVisibilityObserver.ANNOTATION_AVAILABLE_DATA)
        )
    }

    private val isVisibleByState: Boolean
        get() = fullScreen.isTrue() && !isIndicatorSuppressed && !isInScrollingState.isTrue()

    private val isIndicatorSuppressed: Boolean
        get() = (adapterPagesCount.value ?: 1) <= 1 || connectingVisible.isTrue() || annotationAvailable.isTrue()

    fun refreshVisibility(showWithoutTimer: Boolean) {
        // Example: in full screen with 3 pages and not scrolling, an incoming-video change (true)
        // shows the indicator and starts the timer, while a fullscreen change (false) hides it at
        // once. Out of full screen any refresh shows it with no timer.
        if (!isIndicatorSuppressed && (showWithoutTimer || !isVisibleByState)) {
            setValueIfChanged(true)
        } else {
            setValueIfChanged(false)
        }

        // Cancelling first leaves at most one pending hide.
        visibilityTimer?.cancel()
        if (this.isTrue() && isVisibleByState) {
            visibilityTimer = viewModelScope.launch {
                delay(3000L)
                // Rechecked after the delay, so scrolling or leaving full screen in the meantime
                // keeps it shown.
                if (isVisibleByState) {
                    setValueIfChanged(false)
                }
            }
        }
    }
}
