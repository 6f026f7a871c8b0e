/*
 * Shows an incoming screen share in a WebRTC renderer, with a drawing overlay and zoom on top.
 * onViewCreated gives the renderer the EGL context from VideoViewModel and wires the click,
 * drawing and zoom listeners. It then builds a ZoomController over the overlay, video and drawing
 * views and registers FragmentObservers 0 to 5. Those observers call back into
 * handleSharingChanged or update views directly. Zoom state goes through onSaveInstanceState and
 * is restored when the view is recreated. Touch events from the drawing view reach
 * AnnotationViewModel through onAnnotationEvent.
 */
package screenshare

import analytics.Analytics
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import annotationtool.AnnotationViewModel
import app.events.AnnotationEvent
import app.draw.ZoomController
import extensions.viewModel
import app.email.domain.ignoreInsets
import app.meeting.observers.ContentPane
import app.meeting.screenshare.ScreenShareHost
import app.util.event.distinctUntilChanged2
import com.necam.mobilemeetings.R
import listeners.ClickListener
import net.evvotec.anymeeting.ui.features.meeting.pager.PagerMeetingViewModel
import net.evvotec.anymeeting.ui.features.meeting.screensharein.view.DrawingView
import net.evvotec.anymeeting.ui.features.meeting.video.view.AnnotationListener
import net.evvotec.anymeeting.ui.features.meeting.video.view.VideoRenderer
import org.webrtc.RendererCommon

class ScreenShareFragment : Fragment(R.layout.fragment_screen_share), AnnotationListener,
    ScreenShareHost {

    private val videoViewModel by viewModel<VideoViewModel>()
    /**
     * The pager and annotation view models are requested with requireParentFragment, while
     * VideoViewModel uses the default form.
     */
    private val pagerViewModel by viewModel<PagerMeetingViewModel>({ requireParentFragment() })
    private val annotationViewModel by viewModel<AnnotationViewModel>({ requireParentFragment() })

    private var controller: ZoomController? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(R.id.meetingOverlay).ignoreInsets()
        // The cast throws if the videoView layout element is not a VideoRenderer.
        val videoView = requireView().findViewById<View>(R.id.videoView) as VideoRenderer
        // The shared context is set before the observers below are registered, so it is in place
        // before any track is bound.
        videoView.setSharedContext(videoViewModel.eglBase.eglBaseContext)
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT, RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        requireView().findViewById<FrameLayout>(R.id.meetingOverlay).setOnClickListener(ClickListener(this))
        requireView().findViewById<DrawingView>(R.id.drawingView).setListener(this)
        controller = ZoomController(requireView().findViewById<View>(R.id.meetingOverlay),requireView().findViewById<View>(R.id.videoView),requireView().findViewById<DrawingView>(R.id.drawingView))
        // savedInstanceState is null on first creation, so restoreState receives null then.
        controller?.restoreState(savedInstanceState)
        controller?.setZoomListener(this)

        pagerViewModel.isScreenShareVisible.observe(viewLifecycleOwner, FragmentObserver(this, 0))
        annotationViewModel.screenSharing.observe(viewLifecycleOwner, FragmentObserver(this, 1))
        annotationViewModel.color.distinctUntilChanged2().observe(viewLifecycleOwner, FragmentObserver(this, 2))
        annotationViewModel.showOverlay.distinctUntilChanged2()
            .observe(viewLifecycleOwner, FragmentObserver(this, 3))
        videoViewModel.videoTracks.observe(viewLifecycleOwner, FragmentObserver(this, 4))
        videoViewModel.isSharing.observe(viewLifecycleOwner, FragmentObserver(this, 5))
    }

    fun handleSharingChanged(isSharing: Boolean) {
        // Zoom is reset only when sharing stops while the view is at least resumed; a stop while
        // paused keeps the current zoom.
        if (!isSharing && viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            controller?.reset()
        }
    }

    /**
     * The view argument is ignored; the call only toggles the pager layout.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onOverlayClicked(view: View) {
        pagerViewModel.toggleLayout()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume so the pager sees SCREEN_SHARE_IN as hidden whenever this fragment
        // is paused.
        pagerViewModel.onScreenVisibilityChanged(ContentPane.SCREEN_SHARE_IN, false)
    }

    override fun onResume() {
        super.onResume()
        pagerViewModel.onScreenVisibilityChanged(ContentPane.SCREEN_SHARE_IN, true)

        // The open event and screen change are logged only when the current screen name differs,
        // so resuming while it is already "screenshare" logs nothing.
        if (Analytics.getScreenName() != "screenshare") {
            Analytics.logEvent(
                event = "Mobile App - Meeting - Open Screenshare",
                bundleInitializer = { with(Analytics) { putVideoFeedsCount() } }
            )
            Analytics.logScreenChange(this, "screenshare")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        controller?.saveState(outState)
    }

    override fun onScaleChanged(isScaled: Boolean, isAtEdge: Boolean) {
        // Paging locks when the zoomed view is at an edge or the overlay is shown, e.g. isAtEdge
        // false with showOverlay true still locks. A null showOverlay counts as not shown.
        pagerViewModel.setPagingLocked(isAtEdge || annotationViewModel.showOverlay.value == true)
    }

    override fun onAnnotationEvent(event: AnnotationEvent) {
        annotationViewModel.sendEvent(event)
    }

    override fun onDestroyView() {
        // The zoom controller is reset only when the view is torn down for a configuration change.
        if (activity?.isChangingConfigurations == true) {
            controller?.reset()
        }
        // The view is still reachable here because Fragment clears it only after onDestroyView
        // returns, so the renderer can be released.
        super.onDestroyView()
        (view?.findViewById<View>(R.id.videoView) as? VideoRenderer)?.release()
    }
}
