/*
 * Supplies the video page's LiveData. Title and host name are mapped from the meeting join info,
 * and the per-page grid data is rebuilt by configureGrid. configureGrid picks a video source by
 * layout mode, wraps it in a VideoListLiveData, and builds that page's VideoPresenceLiveData from
 * it; both stay null until it is called. fragmentSizeChanged runs FragmentSizeChangedCoroutine in
 * viewModelScope, so the work is tied to this view model's lifetime.
 */
package app.meeting.video

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.observers.VideoLayoutMode
import app.meeting.video2.VideoListLiveData
import app.meeting.video2.VideoPresenceLiveData
import app.util.event.map2
import kotlinx.coroutines.launch
import org.webrtc.EglBase

class VideoViewModel(
    private val interactor: MeetingInteractor,
    val meetingConfigInteractor: MeetingConfigInteractor,
    val mapper: MeetingDialogMapper,
    val eglBase: EglBase
) : ViewModel() {

    val titleLiveData = interactor
        .meetingJoinInfo
        .map2 { it?.title }

    val hostNameLiveData = interactor
        .meetingJoinInfo
        .map2 { it?.hostDisplayName }

    /**
     * The private setter means only configureGrid replaces this value.
     */
    var gridDataSource: VideoListLiveData? = null
        private set

    var gridState: VideoPresenceLiveData? = null
        private set

    fun fragmentSizeChanged(activity: FragmentActivity?) {
        viewModelScope.launch {
            FragmentSizeChangedCoroutine(this@VideoViewModel, activity).invoke()
        }
    }

    fun configureGrid(page: Int, videoMode: VideoLayoutMode) {
        // Without video there is no video source, so the list is built from null; both LiveData objects
        // are replaced on every call, and gridState depends on the new gridDataSource.
        val videosForPage = when (videoMode) {
            // In grid mode the page number selects the source through getEventsForDay; active
            // talker mode ignores the page for the list.
            VideoLayoutMode.GRID -> interactor.getEventsForDay(page)
            VideoLayoutMode.ACTIVE_TALKER -> interactor.userMedia
            VideoLayoutMode.NO_VIDEO -> null
        }
        gridDataSource = VideoListLiveData(mapper, videosForPage)
        gridState = VideoPresenceLiveData(page, gridDataSource!!)
    }
}
