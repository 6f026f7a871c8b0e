/*
 * Runs the meeting toolbar. It turns state from three view models into which buttons are visible,
 * the lock icon's selected state and the annotation bar's position, and button taps call back into
 * those same view models. onViewCreated does all the wiring in one pass: pallet colors, then
 * LiveData observers, then click listeners. Turning annotation mode on or off locks or frees the
 * pager and moves the annotation MotionLayout. A pick in the grid options popup reaches
 * onItemClick, which logs it and switches the video mode, and the popup held in popupWindow is
 * dismissed in onStop.
 */
package net.evvotec.anymeeting.ui.features.meeting.toolbar

import analytics.Analytics
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import annotationtool.AnnotationViewModel
import com.airbnb.lottie.LottieAnimationView
import com.necam.mobilemeetings.R
import annotationtool.AnnotationController
import app.email.domain.isTablet
import extensions.viewModel
import insets.PaddingInsetsListener
import app.util.event.isTrue
import app.media.MediaOption
import menu.MenuAdapter
import net.evvotec.anymeeting.ui.features.meeting.annotationtool.view.AnnotationButton
import net.evvotec.anymeeting.ui.features.meeting.annotationtool.view.AnnotationLayout
import net.evvotec.anymeeting.ui.features.meeting.annotationtool.view.PalletLayout
import net.evvotec.anymeeting.ui.features.meeting.pager.PagerMeetingViewModel
import app.popup.MediaOptionsPopup
import app.tasks.ActivityStateRunnable
import toolbar.ToggleObserver
import toolbar.ToolbarObserver
import toolbar.ToolbarViewModel

class ToolbarFragment : Fragment(R.layout.fragment_toolbar), AnnotationController,
    MenuAdapter.OnItemClickListener {
    /**
     * All three view models are requested with requireParentFragment() as owner, so first access
     * throws if this fragment has no parent fragment.
     */
    private val toolbarViewModel by viewModel<ToolbarViewModel>(ownerProducer = { requireParentFragment() })
    private val pagerViewModel by viewModel<PagerMeetingViewModel>(ownerProducer = { requireParentFragment() })
    private val annotationViewModel by viewModel<AnnotationViewModel>(ownerProducer = { requireParentFragment() })

    /**
     * Holds the last popup opened from the grid options button so onStop can dismiss it; each tap
     * replaces it, and it is never cleared.
     */
    private var popupWindow: PopupWindow? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(R.id.customToolbar)
            .setOnApplyWindowInsetsListener(PaddingInsetsListener(bottom = false))
        // The talking indicator inside the toolbar is visible only on tablets and is removed from
        // layout otherwise.
        requireView().findViewById<View>(R.id.toolbarTalkingIndicator).visibility =
            if (isTablet()) View.VISIBLE else View.GONE
        this.view?.post(ActivityStateRunnable(this))
        // Six color resources are resolved to ints in pallet order; the first one, red_5, is the
        // fallback selection below.
        val colors = listOf(
            R.color.red_5,
            R.color.orange_5,
            R.color.yellow_4,
            R.color.green_6,
            R.color.blue_5,
            R.color.violet_6,
        ).map { ContextCompat.getColor(requireContext(), it) }
        requireView().findViewById<AnnotationLayout>(R.id.annotationLayout)
            .findViewById<PalletLayout>(R.id.palletLayout).setColors(colors)
        // A null stored color selects the first pallet color.
        val color = annotationViewModel.color.value ?: colors.first()
        requireView().findViewById<AnnotationLayout>(R.id.annotationLayout)
            .findViewById<PalletLayout>(R.id.palletLayout).selectColor(color)
        toolbarViewModel.stateHolder.observe(viewLifecycleOwner, ::onLockStateChanged)
        annotationViewModel.showOverlay.observe(viewLifecycleOwner, ::onAnnotationModeChanged)
        toolbarViewModel.lockLoading.observe(viewLifecycleOwner, ::onLockLoadingChanged)
        toolbarViewModel.toolbarCoordinator.observe(viewLifecycleOwner, ::onVisibleOptionsChanged)
        // The grid options icon shows the video mode; observing it keeps the mode the popup marks current.
        toolbarViewModel.controls.observe(viewLifecycleOwner, ToolbarObserver(this, 4))
        toolbarViewModel.isMeetingLocked.observe(
            viewLifecycleOwner,
            ::onMeetingLockedChanged
        )
        toolbarViewModel.meetingConfigInteractor.observeRecording().observe(viewLifecycleOwner, ::onE2eeEnabledChanged)
        pagerViewModel.isScreenShareVisible.observe(
            viewLifecycleOwner,
            ::onScreenShareVisibleChanged
        )
        annotationViewModel.annotationAvailable.observe(viewLifecycleOwner, ::onAnnotationAvailable)
        annotationViewModel.showOverlay.observe(viewLifecycleOwner, ::onShowOverlayChanged)
        annotationViewModel.isConnectable.observe(viewLifecycleOwner, ::onIsConnectableChanged)
        annotationViewModel.meetingId.observe(viewLifecycleOwner, ::onMeetingIdChanged)
        // Annotation is suspended while the sharer's state (sa-enabled, sa-suspend, sa-sharer-supports-annotation)
        // has it off: the observer inverts the flag.
        toolbarViewModel.locked.observe(viewLifecycleOwner, ToggleObserver(annotationViewModel, 0))
        requireView().findViewById<ImageView>(R.id.pencilOpenButton).setOnClickListener {
            // The tap toggles annotation only while isConnectable isn't true; otherwise it does
            // nothing.
            if (!annotationViewModel.isConnectable.isTrue()) {
                annotationViewModel.toggleAnnotation()
            }
        }
        // Each tap builds a new MediaOptionsPopup from modeOptions and passes this fragment, which
        // implements MenuAdapter.OnItemClickListener, so a chosen option arrives in onItemClick.
        requireView().findViewById<ImageView>(R.id.gridOptions).setOnClickListener { anchor ->
            context?.let {
                val popup = MediaOptionsPopup(
                    it,
                    toolbarViewModel.modeOptions,
                    this,
                    0
                )
                popupWindow = popup
                popup.showAsDropDown(anchor)
            }
        }
        requireView().findViewById<ImageView>(R.id.lock).setOnClickListener {
            Analytics.logEvent("Mobile App - Meeting - Tap Unlock Meeting in Toolbar")
            // toggleMeetingLock works on Dispatchers.IO: it posts lockLoading true, requests the
            // inverse of isMeetingLocked with null counted as unlocked, then posts lockLoading
            // false.
            toolbarViewModel.toggleMeetingLock()
        }
        requireView().findViewById<LottieAnimationView>(R.id.recordingAnimationView)
            .setOnClickListener {
                toolbarViewModel.onRecordClicked()
            }
        requireView().findViewById<ImageView>(R.id.leaveMeeting).setOnClickListener {
            pagerViewModel.showSettings()
        }
        requireView().findViewById<ImageView>(R.id.e2eeIcon).setOnClickListener {
            toolbarViewModel.onE2eeInfoClicked()
        }
        // The AnnotationLayout's callbacks arrive in onAnnotationClosed and onDrawColorChanged
        // below.
        requireView().findViewById<AnnotationLayout>(R.id.annotationLayout).setListener(this)
    }

    private fun onIsConnectableChanged(connectable: Boolean) {
    }

    private fun onShowOverlayChanged(show: Boolean) {
    }

    private fun onAnnotationAvailable(available: Boolean) {
    }

    // The own attendant id goes with the annotation requests (sa-request-connection) and strokes.
    private fun onMeetingIdChanged(id: Int?) {
        id?.let(annotationViewModel::setSelectedColor)
    }

    private fun onScreenShareVisibleChanged(screenShareVisible: Boolean) {
        // Forwards each emitted screen-share visibility to setBusy.
        toolbarViewModel.setBusy(screenShareVisible)
    }

    fun onLockStateChanged(locked: Boolean) {
    }

    // The coordinator publishes the ids of the toolbar options to show (lock for the host, recording while on, ...).
    private fun onVisibleOptionsChanged(ids: IntArray) {
        // Each of the five ids is VISIBLE only if it appears in ids and GONE otherwise. Example:
        // ids holding lock and e2eeIcon show those two and hide gridOptions,
        // recordingAnimationView and annotationButton. An empty array hides all five, and ids
        // outside this list are ignored.
        intArrayOf(R.id.gridOptions, R.id.lock, R.id.recordingAnimationView, R.id.e2eeIcon, R.id.annotationButton).forEach {
            requireView().findViewById<View>(it).visibility = if (it in ids) View.VISIBLE else View.GONE
        }
    }

    private fun onLockLoadingChanged(loading: Boolean) {
    }

    private fun onMeetingLockedChanged(locked: Boolean?) {
        // Null and false both leave the lock icon unselected.
        requireView().findViewById<ImageView>(R.id.lock).isSelected = locked == true
    }

    private fun onE2eeEnabledChanged(enabled: Boolean) {
    }

    override fun onAnnotationClosed() {
        // Annotation is disconnected first, and the bar is then always animated back to start,
        // even when it isn't shown.
        annotationViewModel.disconnect()
        requireView().findViewById<MotionLayout>(R.id.annotationMotionLayout).transitionToStart()
    }

    fun onAnnotationModeChanged(enabled: Boolean) {
        // While annotation mode is on, the pager's paging and its layout are both locked; turning
        // the mode off releases both.
        pagerViewModel.setPagingLocked(enabled)
        pagerViewModel.postLayoutLocked(enabled)
        // The bar's transition runs as it is drawn; while the meeting controls are hidden it is not drawn, so it
        // is set at once (a second transition there would be dropped and the first one's end kept).
        val bar = requireView().findViewById<MotionLayout>(R.id.annotationMotionLayout)
        // Example: enabled true while the bar is hidden sets progress to 1f directly, and enabled
        // false while the bar is shown animates it back to start.
        when {
            enabled -> {
                if (bar.isShown) bar.transitionToEnd() else bar.progress = 1f
            }

            else -> {
                // Leaving annotation mode clears the annotation button's loading state.
                requireView().findViewById<AnnotationButton>(R.id.annotationButton).setLoading(
                    false
                )
                if (bar.isShown) bar.transitionToStart() else bar.progress = 0f
            }
        }
    }

    override fun onDrawColorChanged(color: Int) {
        annotationViewModel.setColor(color)
    }

    override fun onStop() {
        super.onStop()
        // Closes any open popup when the fragment stops; popupWindow still holds the reference
        // afterwards.
        popupWindow?.dismiss()
    }

    override fun onItemClick(option: MediaOption) {
        // Options are matched by their id, which is a drawable resource id; any other id does
        // nothing.
        when (option.id) {
            R.drawable.ic_mode_active_talker -> {
                Analytics.logEvent(
                    "Mobile App - Meeting Videogrid - Tap Switch to Active Talker",
                    bundleInitializer = { with(Analytics) { putVideoFeedsCount() } }
                )
                // Either video mode turns the incoming videos back on after "Turn off all videos".
                pagerViewModel.setMediaState(false)
                pagerViewModel.setActiveTalkerMode(true)
            }

            R.drawable.ic_mode_video_grid -> {
                Analytics.logEvent(
                    "Mobile App - Meeting Videogrid - Tap Switch to Grid",
                    bundleInitializer = { with(Analytics) { putVideoFeedsCount() } }
                )
                pagerViewModel.setMediaState(false)
                // Grid mode is active-talker mode switched off.
                pagerViewModel.setActiveTalkerMode(false)
            }

            R.drawable.ic_mode_no_video -> {
                Analytics.logEvent(
                    "Mobile App - Meeting Modes - Tap Turn Off all Videos in More Menu",
                    bundleInitializer = { with(Analytics) { putVideoFeedsCount() } }
                )
                // Turning off all videos sets media state true and leaves the active-talker
                // setting unchanged.
                pagerViewModel.setMediaState(true)
            }
        }
    }
}
