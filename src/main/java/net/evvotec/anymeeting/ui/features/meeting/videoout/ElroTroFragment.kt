/*
 * Shows the local outgoing video preview inside a draggable container and connects its buttons and
 * views to ElroTroViewModel. Clicks go to the view model. Its LiveData streams drive the
 * visibility, selection, enabled state, bound video state and expansion of the views. Camera
 * switching runs as a coroutine in the view model's scope on a background dispatcher, and it is
 * skipped unless the meeting state allows it. The pager view model is shared with the parent
 * fragment, and its screen share state sets the container's margins.
 */
package net.evvotec.anymeeting.ui.features.meeting.videoout

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import app.coroutines.AppDispatchers
import extensions.ViewModelFactory
import app.email.domain.installInsetsListener
import app.util.event.distinctUntilChanged2
import com.necam.mobilemeetings.R
import kotlinx.coroutines.launch
import net.evvotec.anymeeting.ui.features.meeting.pager.PagerMeetingViewModel
import net.evvotec.anymeeting.ui.features.meeting.video.view.VideoViewImpl
import net.evvotec.anymeeting.ui.features.meeting.videoout.view.DraggableViewContainer
import elrotro.ElroTroViewModel

class ElroTroFragment : Fragment(R.layout.fragment_outgoing_video) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<View>(R.id.videoOutLayout).installInsetsListener()

        requireView().findViewById<VideoViewImpl>(R.id.videoView).apply {
            // The view must be initialized with the shared EGL context before any frame is shown
            // through bind.
            setSharedContext(cameraViewModel.eglBase.eglBaseContext)
            setZOrderMediaOverlay(true)
        }

        requireView().findViewById<ImageView>(R.id.enlarge).setOnClickListener { onEnlargeClick() }
        requireView().findViewById<DraggableViewContainer>(R.id.videoOutContainer)
            .setOnChildClickListener { onContainerClick() }

        requireView().findViewById<LinearLayout>(R.id.backgroundBlur).setOnClickListener {
            onBackgroundBlurClick()
        }

        requireView().findViewById<LinearLayout>(R.id.switchCamera).setOnClickListener {
            onSwitchCameraClick()
        }

        cameraViewModel.syncBlurState()

        // This visibility is read once when the view is created and is not observed. Later changes
        // reach the button only through videoUnavailable, which enables or disables it.
        requireView().findViewById<View>(R.id.switchCamera).visibility =
            if (cameraViewModel.hasUnmutedVideo()) View.VISIBLE else View.GONE

        cameraViewModel.hasVideo.observe(viewLifecycleOwner) { hasVideo ->
            requireView().findViewById<View>(R.id.videoOutLayout).visibility =
                if (hasVideo) View.VISIBLE else View.GONE
        }
        // INVISIBLE rather than GONE keeps the video view's space in the layout, so the container
        // keeps its size while the preview is hidden.
        cameraViewModel.isHidden.observe(viewLifecycleOwner) { hidden ->
            requireView().findViewById<VideoViewImpl>(R.id.videoView).visibility =
                if (hidden) View.INVISIBLE else View.VISIBLE
        }

        // The blur button shows its on state; it is offered for the front camera.
        cameraViewModel.blurEnabled.observe(viewLifecycleOwner) { enabled ->
            requireView().findViewById<LinearLayout>(R.id.backgroundBlur).isSelected = enabled
        }

        cameraViewModel.videoUnavailable.observe(viewLifecycleOwner) { unavailable ->
            requireView().findViewById<LinearLayout>(R.id.switchCamera).isEnabled = !unavailable
        }

        cameraViewModel.videoState.observe(viewLifecycleOwner) { state ->
            requireView().findViewById<VideoViewImpl>(R.id.videoView).bind(state, true)
        }

        // Each setExpanded call lays the child out again and starts a background color animation,
        // so the flow passes through distinctUntilChanged2 before it reaches the container.
        cameraViewModel.stateFlow.distinctUntilChanged2().observe(viewLifecycleOwner) { expanded ->
            requireView().findViewById<DraggableViewContainer>(R.id.videoOutContainer).setExpanded(expanded)
        }

        cameraViewModel.backgroundBlur.observe(viewLifecycleOwner) { enabled ->
            requireView().findViewById<LinearLayout>(R.id.backgroundBlur).visibility =
                if (enabled) View.VISIBLE else View.GONE
        }

        // While the screen share is expanded, the container drops the child's top and bottom
        // margins.
        pagerViewModel.screenShareController.observe(viewLifecycleOwner) { expanded ->
            requireView().findViewById<DraggableViewContainer>(R.id.videoOutContainer)
                .setStickyMargins(expanded)
        }
    }

    /**
     * The enlarge button and a container click run the same toggle.
     */
    private fun onEnlargeClick() = cameraViewModel.toggleHidden()

    private fun onContainerClick() = cameraViewModel.toggleHidden()

    private fun onBackgroundBlurClick() = cameraViewModel.toggleBlur()

    private fun onSwitchCameraClick() {
        // The coroutine is tied to the view model's scope, not the view's lifecycle, so a switch
        // already in progress outlives the fragment's view.
        cameraViewModel.viewModelScope.launch(AppDispatchers.background()) {
            cameraViewModel.toggleCameraCoroutine()
        }
    }

    /**
     * Calls toggleCamera only when there is a meeting state, it is enabled and no switch is
     * already running. Otherwise it does nothing and yields null, so repeated taps do not stack
     * switches.
     */
    private suspend fun ElroTroViewModel.toggleCameraCoroutine() =
        meetingState.value?.let { state ->
            if (state.isEnabled && !state.isCameraSwitching) {
                meetingConfigInteractor.toggleCamera()
            }
        }

    private val cameraViewModel by viewModels<ElroTroViewModel>(
        factoryProducer = { ViewModelFactory }
    )

    /**
     * The owner is the parent fragment, so this instance is shared with anything else scoped to
     * that parent. requireParentFragment throws if this fragment is not nested.
     */
    private val pagerViewModel by viewModels<PagerMeetingViewModel>(
        ownerProducer = { requireParentFragment() },
        factoryProducer = { ViewModelFactory }
    )
}
