/*
 * Shows one page of meeting video tiles and relays events between the video container view, this
 * page's VideoViewModel and the parent's PagerMeetingViewModel. When the view is created, it reads
 * the page and layout mode from the arguments and has the view model build that page's LiveData.
 * It then attaches a VideoGridAdapter and registers MeetingVideoObserver instances numbered 0 to
 * 4. Annotation mode locks paging, and grid size changes reach both view models. Resume and pause
 * report the video pane's visibility, and destroying the view detaches the layout listener and
 * clears the grid.
 */
package app.meeting.video

import android.os.Bundle
import android.util.Size
import android.view.View
import androidx.fragment.app.Fragment
import analytics.Analytics
import app.email.domain.BottomInsetListener
import app.email.domain.ignoreInsets
import extensions.viewModel
import app.meeting.observers.ContentPane
import app.meeting.observers.VideoLayoutMode
import app.meeting.video.VideoStateListener
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.pager.PagerMeetingViewModel
import net.evvotec.anymeeting.ui.features.meeting.video.view.LayoutListener
import net.evvotec.anymeeting.ui.features.meeting.video.view.VideoContainerLayout

class MeetingVideoFragment : Fragment(R.layout.fragment_video) {

    private val videoViewModel by viewModel<VideoViewModel>()
    private val pagerViewModel by viewModel<PagerMeetingViewModel>({ requireParentFragment() })

    private val videoStateListener = object : VideoStateListener {

        override fun onAnnotationStateChanged(isPresentationShown: Boolean, isAnnotationMode: Boolean) {
            // Paging is locked exactly while annotation mode is on; the presentation flag is not
            // used.
            pagerViewModel.setPagingLocked(isAnnotationMode)
        }
    }

    private val videoSizeListener = object : LayoutListener {

        override fun onGridSizeChanged(videoSize: Size) {
            videoViewModel.fragmentSizeChanged(activity)
            pagerViewModel.onMaxVideoSizeChanged(videoSize)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(R.id.meetingOverlay).ignoreInsets()
        requireView().findViewById<VideoContainerLayout>(R.id.videoViewLayout)?.setVideoStateListener(videoStateListener)
        requireView().findViewById<VideoContainerLayout>(R.id.videoViewLayout)?.setLayoutListener(videoSizeListener)
        requireView().findViewById<View>(R.id.meetingOverlay)?.setOnClickListener { pagerViewModel.toggleLayout() }
        with(videoViewModel) {
            // The stored int is used as a VideoLayoutMode ordinal, so it must be within the enum's
            // range; with no arguments bundle at all, DEFAULT_INDEX picks the first mode.
            val videoMode = VideoLayoutMode.values()[arguments?.getInt("videoMode") ?: DEFAULT_INDEX]
            // Must run before the gridState and gridDataSource observers below, because it creates
            // those LiveData objects; until then both are null and the safe calls would register
            // nothing.
            configureGrid(arguments?.getInt("page") ?: DEFAULT_INDEX, videoMode)
            // The adapter gets the view model's EGL context so every tile renderer is initialized
            // with the same one.
            val adapter = VideoGridAdapter(eglBase.eglBaseContext)
            requireView().findViewById<VideoContainerLayout>(R.id.videoViewLayout).setAdapter(adapter)
            // The number passed to each observer selects its branch in MeetingVideoObserver, so
            // these values must match its when cases.
            titleLiveData.observe(viewLifecycleOwner, MeetingVideoObserver(this@MeetingVideoFragment, 0))
            hostNameLiveData.observe(viewLifecycleOwner, MeetingVideoObserver(this@MeetingVideoFragment, 1))
            gridState?.observe(viewLifecycleOwner, MeetingVideoObserver(this@MeetingVideoFragment, 2))
            gridDataSource?.observe(viewLifecycleOwner, MeetingVideoObserver(this@MeetingVideoFragment, 3))
            pagerViewModel.screenShareController.observe(viewLifecycleOwner, MeetingVideoObserver(this@MeetingVideoFragment, 4))
            // The container is looked up again when the inset arrives, and the value is pushed
            // into the adapter, which redraws only if the inset changed and fullscreen is off.
            requireView().findViewById<VideoContainerLayout>(R.id.videoViewLayout)
                ?.setOnApplyWindowInsetsListener(
                    BottomInsetListener { bottomInset ->
                        this@MeetingVideoFragment.view?.findViewById<VideoContainerLayout>(R.id.videoViewLayout)
                            ?.getAdapter()?.bottomInset = bottomInset
                    }
                )
        }
    }

    @Suppress("UNUSED_PARAMETER")
    internal fun onOverlayClicked(view: View) = pagerViewModel.toggleLayout()

    override fun onResume() {
        super.onResume()
        pagerViewModel.onScreenVisibilityChanged(ContentPane.VIDEOS, true)
        with(Analytics) {
            // Logging is skipped when Analytics already reports marquee as the screen name.
            if (getScreenName() != "marquee") {
                logEvent("Mobile App - Meeting - Open Marquee") {
                    putVideoFeedsCount()
                }
                logScreenChange(this@MeetingVideoFragment, "marquee")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        pagerViewModel.onScreenVisibilityChanged(ContentPane.VIDEOS, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the size listener so grid size changes no longer reach the view models once the
        // view is gone, then clears the grid.
        view?.findViewById<VideoContainerLayout>(R.id.videoViewLayout)?.clearLayoutListener()
        view?.findViewById<VideoContainerLayout>(R.id.videoViewLayout)?.clearGrid()
    }

    companion object {
        private const val DEFAULT_INDEX = 0
    }
}
