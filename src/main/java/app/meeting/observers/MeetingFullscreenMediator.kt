/*
 * Tracks whether the meeting is in fullscreen, where the value true means the overlay is hidden.
 * Every source change runs updateOverlayEnabled, which leaves fullscreen while the connecting view
 * is shown and then restarts a five-second timer that enters fullscreen through setOverlayVisible.
 * The screen share and attendee sources are cached as hasData and attendeeCount; the other sources
 * are read directly when the timer is evaluated.
 */
package app.meeting.observers

import analytics.Analytics
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.model2.VideoData
import app.util.event.distinctUntilChanged2
import app.util.event.isTrue
import app.util.event.map2
import app.util.event.setValueIfChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.Attendee

class MeetingFullscreenMediator(
        private val viewModelScope: CoroutineScope,
        private val connectingVisibility: LiveData<Boolean>,
        isMeetingScreenVisible: LiveData<Boolean>,
        private val isScreenShareVisible: LiveData<Boolean>,
        attendeeList: LiveData<Collection<Attendee>>,
        private val isVideoDisabled: LiveData<Boolean>,
        screenShareData: LiveData<VideoData>
) : MediatorLiveData<Boolean>() {

    init {
        // Starts outside fullscreen so the isTrue checks have a value before any source emits.
        value = false

        addSource(connectingVisibility) {
            updateOverlayEnabled()
        }
        addSource(screenShareData.map2 {
            it != null
        }) { hasData ->
            this.hasData = hasData
            updateOverlayEnabled()
        }
        addSource(attendeeList.map2 { attendees ->
            attendees.count { !it.isCurrentUser && !it.isVideoMuted }
        }.distinctUntilChanged2()) { count ->
            attendeeCount = count
            updateOverlayEnabled()
        }
        addSource(isMeetingScreenVisible) {
            updateOverlayEnabled()
        }
        addSource(isScreenShareVisible) {
            updateOverlayEnabled()
        }
        addSource(isVideoDisabled) {
            updateOverlayEnabled()
        }
    }

    private var hasData = false
    private var attendeeCount = INITIAL_COUNT
    private var overlayEnabled = true
    private var timerJob: Job? = null

    private fun isConnectingHidden() = !connectingVisibility.isTrue()

    private fun updateOverlayEnabled() {
        // Fullscreen is dropped whenever the connecting view is showing.
        if (this.isTrue() && !isConnectingHidden()) {
            setValueIfChanged(false)
        }
        updateFullscreenTimer()
    }

    /**
     * Switches fullscreen mode, which hides the overlay, on or off.
     *
     * Fullscreen mode is only entered while the connecting view is hidden.
     *
     * @param actionFromUser true if the action was initiated by the user, false if the action was a result of automatic actions
     */
    fun setOverlayVisible(visible: Boolean, actionFromUser: Boolean) {
        // A fullscreen request while the connecting view is still shown ends as false.
        val show = visible && isConnectingHidden()
        if (show) {
            Analytics.logEvent("Mobile App - Meeting - Hide Overlay") {
                putString("auto", (!actionFromUser).toString())
            }
        } else {
            // The show event is logged only for user-initiated exits; automatic ones are not
            // logged.
            if (!visible && actionFromUser) {
                Analytics.logEvent("Mobile App - Meeting - Show Overlay")
            }
        }

        setValueIfChanged(show)
        updateFullscreenTimer()
    }

    fun setOverlayEnabled(enabled: Boolean) {
        overlayEnabled = enabled
        updateOverlayEnabled()
    }

    /**
     * If not in fullscreen, starts a job that switches the screen to fullscreen after 5 seconds
     * when at least one video or screen share is shown
     */
    fun updateFullscreenTimer() {
        // Cancelling first means each call restarts the countdown and at most one timer job is
        // pending.
        timerJob?.cancel()
        if (!this.isTrue() && overlayEnabled && isConnectingHidden()) {
            // A visible screen share with data, or disabled video, leaves attendee videos out of
            // the count.
            val videoCount = when {
                isScreenShareVisible.isTrue() && hasData -> 0
                isVideoDisabled.isTrue() -> 0
                else -> attendeeCount
            }
            // Example: a visible share with data gives 0 plus 1, so the timer starts; disabled
            // video with no share gives 0, so it does not.
            val othersCount = if (isScreenShareVisible.value == true && hasData) videoCount + 1 else videoCount
            if (othersCount > 0)
                timerJob = viewModelScope.launch {
                    delay(5000)
                    setOverlayVisible(true, false)
                }
        }
    }

    companion object {
        const val INITIAL_COUNT = 0
    }

}
