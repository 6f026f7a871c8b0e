/*
 * Runs the in-meeting screen: a ViewPager2 of video pages, with a tab bar, toolbar, buttons panel,
 * notifications and an emoji overlay. onViewCreated builds MeetingPagerAdapter from the view
 * model's current values, then subscribes to view-model LiveData and one-shot events that drive
 * the adapter, dialogs, navigation and the public handler methods here. User input goes the other
 * way, through click and touch wrappers that hold this fragment and through dialog, menu, emoji
 * and notification callbacks, and mostly ends in view-model calls and Analytics events. Only one
 * tracked dialog (currentDialog) and one popup are kept; most show paths close both first.
 * onStart/onStop pair forced fullscreen with the battery receiver, and onResume/onPause add and
 * remove the window-focus listener.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.graphics.RectF
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.marginBottom
import androidx.core.view.marginLeft
import androidx.core.view.marginRight
import androidx.core.view.marginTop
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import analytics.Analytics
import bundle.BaseFragment
import app.dialog2.AudioDeviceDialogFragment
import app.dialog2.MessageDialog
import e2ee.dialog.E2eeDisableDialog
import ui.emoji.EmojiAdapter
import app.email.domain.setVisibleAnimated
import extensions.appViewModels
import app.email.domain.clearMargins
import app.email.domain.consumeInt
import app.email.domain.getStatusBarHeight
import app.email.domain.hideKeyboard
import app.email.domain.hideWithAnimation
import app.email.domain.navigateFromFragment
import app.email.domain.showDialogFragment
import app.email.domain.showToast
import app.email.domain.shareText
import app.email.domain.showWithAnimation
import app.email.domain.slideIn
import insets.MarginInsetsListener
import insets.PaddingInsetsListener
import kotlinx.android.synthetic.main.fragment_pager_meeting.*
import app.util.event.Event
import androidx.lifecycle.distinctUntilChanged
import app.util.event.isTrue
import app.util.event.observeEvent as observeEventQuick
import app.media.MediaOption
import app.meeting.model.SessionEndReason
import menu.MenuAdapter
import app.dialog.AlertMessage
import app.dialog.DialogIdProvider
import app.dialog.Emoji
import net.evvotec.anymeeting.ui.MainActivity
import net.evvotec.anymeeting.ui.common.widgets.listeners.PageVisibilityChangeListener
import net.evvotec.anymeeting.ui.features.meeting.pager.view.NotificationsContainer
import app.notification.domain.MeetingNotification
import app.notification.domain.MeetingNotification.NotificationType
import app.util.observer.ObserverDispatcher
import app.meeting.observers.ContentPane
import app.meeting.observers.VideoLayoutMode
import app.meeting.observers.VideoScreen
import app.popup.EmojiPopup
import app.popup.MediaOptionsPopup
import app.meeting.screenshareout.ScreenShareOutViewModel
import toolbar.ToolbarViewModel as SessionViewModel
import com.necam.mobilemeetings.R

/**
 * Implements the callbacks for in-app notification clicks, media option menu items and emoji
 * selection, so the notifications container and the popups report straight back to this fragment.
 */
class PagerMeetingFragment :
    BaseFragment(R.layout.fragment_pager_meeting), NotificationsContainer.OnNotificationClickListener,
    MenuAdapter.OnItemClickListener,
    EmojiAdapter.OnEmojiClickListener {

    internal val viewModel by appViewModels<PagerMeetingViewModel>()
    private val sessionViewModel by appViewModels<SessionViewModel>()
    private val mediaCaptureViewModel by appViewModels<ScreenShareOutViewModel>()
    /**
     * Created in onViewCreated, so reading it earlier throws UninitializedPropertyAccessException;
     * pageChangeCallback, the page-list handlers and the screen-share handlers all read it.
     */
    private lateinit var pagerAdapter: MeetingPagerAdapter
    /**
     * The open popup menu, if any. Back press, dismissDialogs, hiding the buttons panel and emoji
     * toggling all dismiss it. Dismissing never sets it back to null, so isShowing is what tells
     * whether it is still on screen.
     */
    private var popup: PopupWindow? = null

    /**
     * Registered in onStart and unregistered in onStop, so battery updates only arrive while the
     * fragment is visible. ACTION_BATTERY_CHANGED is a sticky broadcast, so the last battery state
     * is delivered right after registration.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Null intents and any other action are ignored; only battery changes reach the view
            // model.
            if (intent != null) {
                when (intent.action) {
                    Intent.ACTION_BATTERY_CHANGED -> viewModel.onBatteryChanged(intent)
                }
            }
        }
    }

    /**
     * Created as a field because registerForActivityResult must be called before the fragment
     * reaches STARTED. The screen-capture consent result is routed to onScreenCaptureResult.
     */
    private val screenCaptureResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onScreenCaptureResult(it) }

    /**
     * Pins the controls while the window has focus and unpins them when focus goes, for example to
     * a system dialog. The listener only reports changes, so onResume also calls it once with
     * true.
     */
    private val windowFocusChangeListener =
        ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            viewModel.setControlsPinned(hasFocus)
        }

    private val pageChangeCallback = object : PageVisibilityChangeListener() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            // Any drag or settle state locks video, and only the idle state unlocks it, so video
            // stays locked for the whole swipe, including the settling animation.
            viewModel.setVideoLocked(state != ViewPager2.SCROLL_STATE_IDLE)
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Skipped while the activity is being recreated for a configuration change, so the
            // adapter and pager rebuilding after rotation do not report a screen selection to the
            // view model. A null activity still lets the call through.
            if (activity?.isChangingConfigurations != true) {
                viewModel.onScreenSelected(pagerAdapter.getItem(position))
            }
        }

        override fun onPageVisibilityChange(position: Int, visible: Boolean) {
            super.onPageVisibilityChange(position, visible)
            // A page becoming shown or hidden changes which views need inset space, so insets are
            // dispatched again to the whole fragment view.
            view?.requestApplyInsets()
        }
    }

    /**
     * Called by the adapter when its own content changes the selected page. It reports the
     * adapter's item count through postReactionCount before the newly selected screen.
     */
    private val pageChangeListener = object : MeetingPagerAdapter.PageChangeListener {
        override fun onPageSelected(newContent: VideoScreen?, newIndex: Int) {
            viewModel.postReactionCount(pagerAdapter.itemCount)
            viewModel.onScreenSelected(newContent)
        }
    }

    /**
     * Enabled from the start. Back first closes an open popup; only when none is showing does it
     * open settings, so back never leaves the meeting directly from here.
     */
    private val backButtonHandler = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (popup?.isShowing == true) {
                popup?.dismiss()
            } else {
                viewModel.showSettings()
            }
        }
    }

    /**
     * Last dialog shown by this fragment, used by dismissDialogs and dismissDialogIfMatches. Only
     * onDialogCancel resets it to null, so it can still point at a dialog that was closed another
     * way.
     */
    private var currentDialog: DialogFragment? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets the pager lay out under the status and navigation bars, so video can fill the
        // screen once setFullscreenMode hides the bars.
        pager.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // The panel's layout margins are passed as extra margins, so its own spacing from the XML
        // is kept on top of the inset-based margins instead of being replaced.
        buttonsPanel.setOnApplyWindowInsetsListener(
            MarginInsetsListener(
                right = false,
                bottom = false,
                extraMargins = Rect(
                    buttonsPanel.marginLeft,
                    buttonsPanel.marginTop,
                    buttonsPanel.marginRight,
                    buttonsPanel.marginBottom
                )
            )
        )
        tabsLayout.setOnApplyWindowInsetsListener(PaddingInsetsListener(false))
        talkingIndicatorContainer.getStatusBarHeight()
        // The same callback is both a lifecycle observer and the pager's page-change callback;
        // registering it with the lifecycle first lets it track the lifecycle alongside the page
        // events.
        lifecycle.addObserver(pageChangeCallback)
        pager.registerOnPageChangeCallback(pageChangeCallback)
        // The adapter starts from whatever the view model already holds (screen-share content,
        // page index, layout mode), so a recreated view restores the same pages. Any of these
        // values can still be null here.
        pagerAdapter = MeetingPagerAdapter(
            this,
            viewModel.screenShareState.value?.content,
            viewModel.pageIndex.value,
            viewModel.videoLayoutMode.value
        )
        // The adapter must be attached to the pager before the indicator attaches, so the
        // indicator sees the adapter's pages.
        pagerAdapter.attachPager(pager)
        pagerAdapter.pageChangeListener = pageChangeListener
        pagingIndicator.attachPager(pager)
        // Tapping the screen-share dot in the paging indicator goes to the same PagerClickListener
        // path as the other buttons, with code 0.
        pagingIndicator.findViewById<ImageView>(R.id.screenShareIndicator)
            .setOnClickListener(PagerClickListener(this, 0))
        // Each PagerObserver is given this fragment and its own integer code; one-shot events use
        // observeEventQuick lambdas instead.
        with(viewModel) {
            videoLayoutMode.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 0))
            attendeeStatus.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 10))
            reactionSender.observeEventQuick(viewLifecycleOwner) {
                emojiContent.showEmoji(it.type.value, it.name, it.initialPosition)
            }
            isPagingLocked.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 15))
            screenShareController.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 16))
            screenShareController.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 17))
            pagingIndicatorVisible.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 18))
            participantCount.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 19))
            // hasScreenShare is updated before the visibility refresh, so the refresh sees the new
            // page set, whether a screen-share page was just added or removed.
            screenShareState.observeEventQuick(viewLifecycleOwner) {
                pagerAdapter.hasScreenShare = it
                pageChangeCallback.updateCurrentVisibility(true)
            }
            mediaCaptureViewModel.isSharing.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 20))
            pageIndex.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 21))
            // Any screen request first leaves active-talker mode. The attendee list is a separate
            // destination reached by navigation; every other pane is a pager page.
            screenEvent.observeEventQuick(viewLifecycleOwner) { page ->
                setActiveTalkerMode(false)
                when (page) {
                    ContentPane.ATTENDEE_LIST -> {
                        Analytics.logEvent("Mobile App - Meeting - Open Attendees")
                        navigateFromFragment(R.id.meeting_to_attendeeFragment)
                        onScreenSelectedName("attendees")
                    }
                    else -> {
                        // indexOfType gives a negative value when the pane is not in the current
                        // page list, and the request is then ignored. For example, a screen-share
                        // pane with no active share leaves the current page unchanged.
                        val position = pagerAdapter.indexOfType(page)
                        if (position >= 0) {
                            pager?.setCurrentItem(position, true)
                        }
                    }
                }
            }
            isAudioMuted.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 22))
            canUseMic.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 1))
            isCameraMuted.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 2))
            cameraToggleEnabled.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 3))
            actionsDisabled.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 4))
            dialogMessage.observeEventQuick(viewLifecycleOwner) { showInfoDialog(AlertMessage(message = it)) }
            isLocalVideoOn.distinctUntilChanged()
                .observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 5))
            controlsVisible.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 6))
            // Asks MainActivity's permission handler for the camera permission with request code
            // 300. The settings dialog is built from this fragment and the view model. Any other
            // host activity makes the event do nothing.
            cameraRequestEvent.observeEventQuick(viewLifecycleOwner) {
                (activity as? MainActivity)?.permissionHandler?.requestPermissions(
                    activity,
                    300,
                    SettingsPermissionDialog(this@PagerMeetingFragment, this)
                )
            }
            toastMessage.observeEventQuick(viewLifecycleOwner) {
                context?.showToast(it)
            }
            notificationsController.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 7))
            shareEvent.observeEventQuick(viewLifecycleOwner) {
                context?.shareText(text = it)
            }
            isLayoutLocked.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 8))
            // true shows the battery-low dialog after closing any other dialog. false closes it
            // only if the current dialog is the battery-low one, so an unrelated dialog stays
            // open. Either way the view model is told whether that dialog is visible.
            batteryMonitor.observeEventQuick(viewLifecycleOwner) {
                if (it) {
                    showBatteryLowDialog()
                } else {
                    dismissDialogIfMatches("dialog_battery_low")
                }
                onEndedDialogVisible(it)
            }
            meetingEndingEvent.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 9))
            eventDispatcher.observeEventQuick(viewLifecycleOwner) { showInfoDialog(it) }
            // ObserverDispatcher receives this fragment itself rather than a coded PagerObserver.
            ralvoTor.observe(viewLifecycleOwner, ObserverDispatcher(this))
            emojiEnabled.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 11))
            // Tells the view model the orientation at the moment the view is created.
            notifyNewOrientation(resources.configuration.orientation)
            // Active-talker events go through FullscreenChangeHandler, which only acts on a
            // fullscreen value of true.
            activeTalkerEvent.observeEventQuick(viewLifecycleOwner, FullscreenChangeHandler(this))
            chatTab.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 12))
            notesTabState.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 13))
            recordingController.observe(viewLifecycleOwner, PagerObserver(this@PagerMeetingFragment, 14))
            chatOpenRequest.observeEventQuick(viewLifecycleOwner) {
                Analytics.logEvent("Mobile App - Meeting Chat - Open Chat from Toolbar")
                // The false argument is passed to the chat destination through the generated
                // directions; the screen name is recorded after navigation starts.
                PagerMeetingFragmentDirections.meetingToBralaNoFragment(false).let { navigateFromFragment(it.actionId, it.arguments) }
                onScreenSelectedName("chat")
            }
            notesOpenRequest.observeEventQuick(viewLifecycleOwner) {
                Analytics.logEvent("Mobile App - Meeting - Tap Notes in Tabbar")
                PagerMeetingFragmentDirections.meetingToMeetingNotesFragment().let { navigateFromFragment(it.actionId, it.arguments) }
                onScreenSelectedName("notes")
            }
        }
        with(sessionViewModel) {
            dialogEvents.observeEventQuick(viewLifecycleOwner) { showInfoDialog(it) }
            // Only true opens the E2EE disable dialog, after every other dialog and popup are
            // closed; false is ignored. The dialog is stored as currentDialog, so later dismiss
            // paths can close it.
            booleanEvents.observeEventQuick(viewLifecycleOwner) {
                if (it) {
                    dismissDialogs()
                    E2eeDisableDialog().also { dialog ->
                        dialog.showDialogFragment(this@PagerMeetingFragment)
                        currentDialog = dialog
                    }
                }
            }
            // Navigates to the end-to-end attendee screen only when the join-status event is true.
            joinStatus.observeEventQuick(viewLifecycleOwner) {
                if (it) {
                    navigateFromFragment(R.id.meeting_to_endToEndAttendeeFragment)
                }
            }
        }
        // Each button gets a PagerClickListener with its own code. The views reached through ?.
        // may be null, and their listeners are then skipped.
        notificationsContainer.setClickListener(this)
        toggleMicrophoneButton.setOnClickListener(PagerClickListener(this, 1))
        attendees.setOnClickListener(PagerClickListener(this, 4))
        chat.setOnClickListener(PagerClickListener(this, 5))
        notes.setOnClickListener(PagerClickListener(this, 6))
        settings.setOnClickListener(PagerClickListener(this, 7))
        touchOverlay.setOnTouchListener(PagerTouchListener(this))
        toggleCameraButton.setOnClickListener(PagerClickListener(this, 8))
        toggleEmojiButton.setOnClickListener(PagerClickListener(this, 9))
        moreOptions?.setOnClickListener(PagerClickListener(this, 10))
        debugToggleOverlay.setOnClickListener(PagerClickListener(this, 11))
        audioSelector?.setOnClickListener(PagerClickListener(this, 2))
        toggleScreenShare?.setOnClickListener(PagerClickListener(this, 3))
        // The screen-share toggle is always hidden here; screen sharing is still reachable through
        // the media options menu.
        toggleScreenShare?.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Detaches the indicator from the pager before the view is torn down, so it does not keep
        // the destroyed pager's callbacks.
        pagingIndicator.detachPager()
        super.onDestroyView()
    }

    override fun onStart() {
        // Forced, so the display cutout mode is also switched to short edges, not only the
        // system-bar flags.
        setFullscreenMode(true, true)
        super.onStart()
        context?.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onStop() {
        super.onStop()
        // Leaving forced fullscreen restores the default cutout mode and clears the system UI
        // flags. Dialogs are closed here, and dismissDialogs uses dismissAllowingStateLoss because
        // state may already be saved at this point.
        setFullscreenMode(false, true)
        dismissDialogs()
        context?.unregisterReceiver(batteryReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Reads the navigation target screen from the arguments, with -1 as the default. getOrNull
        // turns -1 or any out-of-range value into null, so no screen is shown. For example, 0
        // selects the first ContentPane entry.
        val targetScreenId =
            arguments.consumeInt(context, R.string.arg_navigation_target_screen, -1)
        ContentPane.values().getOrNull(targetScreenId)?.let {
            viewModel.showScreen(it)
        }
        (activity as? ComponentActivity)?.onBackPressedDispatcher
            ?.addCallback(viewLifecycleOwner, backButtonHandler)
        touchOverlay.viewTreeObserver
            ?.addOnWindowFocusChangeListener(windowFocusChangeListener)
        // The focus listener only fires on changes, so the resumed window is assumed focused and
        // the controls are pinned straight away.
        windowFocusChangeListener.onWindowFocusChanged(true)
        view?.hideKeyboard()
        // Not forced, so only the system-bar flags follow the screen-share controller, and the
        // cutout mode set in onStart stays.
        setFullscreenMode(viewModel.screenShareController.isTrue(), false)
    }

    override fun onPause() {
        super.onPause()
        touchOverlay.viewTreeObserver?.removeOnWindowFocusChangeListener(windowFocusChangeListener)
    }

    /**
     * Menu items are identified by their drawable resource id. Audio opens the device picker. The
     * off icon starts the capture consent flow, and the on icon stops the running share.
     */
    override fun onItemClick(item: MediaOption) {
        when (item.id) {
            R.drawable.ic_audio -> showAudioDeviceDialog()
            R.drawable.ic_screenshare_off -> requestScreenCapture()
            R.drawable.ic_screenshare_on -> mediaCaptureViewModel.stopScreenShare()
        }
    }

    /**
     * Dialogs are told apart only by their string id. Leave and host re-confirm call
     * onEndMeetingConfirmed with false and true respectively. Battery-low turns media off through
     * setMediaState(true) and logs the video feeds count. Unknown ids do nothing.
     */
    override fun onDialogPositive(dialogId: String, result: Bundle) {
        when (dialogId) {
            "dialog_leave_meeting" -> {
                viewModel.onEndMeetingConfirmed(false)
                Analytics.logEvent("Press Leave meeting from dialog")
            }
            "dialog_end_meeting_host_re_confirm" -> viewModel.onEndMeetingConfirmed(true)
            "dialog_battery_low" -> {
                viewModel.setMediaState(true)
                Analytics.logEvent("Mobile App - Meeting Modes - Tap Turn Off all Videos in Battery Low Dialog", bundleInitializer = BatteryLowConfirmLogger)
            }
            "dialog_leave_meeting_host" -> {
                viewModel.onLeaveMeetingHostConfirmed()
            }
            "dialog_video_and_camera_enable" -> {
                viewModel.onVideoAndCameraEnableConfirmed()
            }
            "dialog_stop_recording_confirmation" -> {
                Analytics.logEvent("Mobile App - Meeting Recording - Tap \u0421onfirm Stop recording")
                sessionViewModel.toggleRecording()
            }
        }
    }

    override fun onDialogCancel(dialogId: String, data: Bundle) {
        // Cancel only forgets the tracked dialog; no action or analytics follow.
        currentDialog = null
    }

    override fun onDialogNegative(dialogId: String, data: Bundle) {
        when (dialogId) {
            "dialog_leave_meeting_host" -> viewModel.onEndMeetingConfirmed(false)
            "dialog_battery_low" -> Analytics.logEvent("Mobile App - Meeting Modes - Tap Cancel Battery Low Dialog", bundleInitializer = BatteryLowCancelLogger)
        }
    }

    /**
     * Builds the padded content box of the tapped emoji in screen coordinates, which
     * sendEmojiReaction takes as the reaction's start area. For example, a view at (100, 200)
     * measuring 80x60 with padding 10 on every side gives RectF(110, 210, 170, 250).
     */
    override fun onEmojiSelected(item: Emoji, target: View) {
        val bounds = IntArray(2).apply {
            target.getLocationOnScreen(this)
        }
        val left = bounds[0] + target.paddingStart
        val top = bounds[1] + target.paddingTop
        val right = bounds[0] + target.measuredWidth - target.paddingEnd
        val bottom = bounds[1] + target.measuredHeight - target.paddingBottom
        viewModel.sendEmojiReaction(item, RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()))
    }

    override fun onNotificationClicked(
        type: MeetingNotification.NotificationType,
        id: Int
    ) {
        // Only taps on the notification body open a screen; other views in the notification are
        // ignored. Chat messages open chat and join requests open attendees. Other types do
        // nothing.
        if (id == R.id.notification_content) {
            when (type) {
                NotificationType.CHAT_MESSAGE -> {
                    Analytics.logEvent("Mobile App - Meeting Chat - Open Chat from In-App Notification")
                    navigateFromFragment(R.id.meeting_to_bralaNoFragment)
                    viewModel.onScreenSelectedName("chat")
                }
                NotificationType.JOIN_REQUEST -> {
                    Analytics.logEvent("Mobile App - Meeting Attendees - Tap on Join Request notification")
                    navigateFromFragment(R.id.meeting_to_attendeeFragment)
                    viewModel.onScreenSelectedName("attendees")
                }
                else -> Unit
            }
        }
    }

    /**
     * Closes any dialog or popup first, then keeps the new MediaOptionsPopup in popup, so back
     * press and the other dismiss paths can close it. Nothing happens without a context.
     */
    fun onMoreMenuClick(view: View) {
        Analytics.logEvent("Mobile App - Meeting - Tap More Menu")
        context?.let { context ->
            dismissDialogs()
            popup = MediaOptionsPopup(
                context,
                viewModel.getAudioMenuItems(),
                this,
                1
            ).apply { showAtView(view) }
        }
    }

    fun onEndMeetingClick(view: View) {
        viewModel.onChatClick()
    }

    /**
     * The system bars follow fullscreen without a forced cutout change. The tabs, toolbar and info
     * layout hide together. The notifications and paging indicator are slid by the toolbar's
     * measured height, so that height must already be laid out.
     */
    fun onFullscreenChanged(isFullscreen: Boolean) {
        setFullscreenMode(isFullscreen, false)
        tabsLayout.showWithAnimation(!isFullscreen)
        customToolbar.hideWithAnimation(!isFullscreen)
        infoLayout.hideWithAnimation(!isFullscreen)
        // Going fullscreen slides both overlays with the status bar height and minus the toolbar
        // height, and passes a reset callback. Leaving fullscreen clears their margins first and
        // slides them with the toolbar height and zero, with no callback.
        if (isFullscreen) {
            notificationsContainer.slideIn(
                notificationsContainer.getStatusBarHeight().toFloat(),
                -customToolbar.measuredHeight.toFloat(),
                ResetNotificationsTranslation(this)
            )
            pagingIndicator.slideIn(
                pagingIndicator.getStatusBarHeight().toFloat(),
                -customToolbar.measuredHeight.toFloat(),
                ResetPagingIndicatorTranslation(this)
            )
        } else {
            notificationsContainer.clearMargins()
            notificationsContainer.slideIn(
                customToolbar.measuredHeight.toFloat(),
                0f,
                null
            )
            pagingIndicator.clearMargins()
            pagingIndicator.slideIn(
                customToolbar.measuredHeight.toFloat(),
                0f,
                null
            )
        }
    }

    fun onScreenShareToggleClick(view: View) {
        // The toggle's selected state mirrors sharing, as set in onScreenShareStateChanged, so one
        // tap either stops the share or asks for capture consent.
        if (view.isSelected) {
            mediaCaptureViewModel.stopScreenShare()
        } else {
            requestScreenCapture()
        }
    }

    fun onAudioSelectorClick(view: View) {
        context?.let { context ->
            dismissDialogs()
            // Opens the EmojiPopup anchored to the tapped view, after closing any other dialog or
            // popup.
            popup = EmojiPopup(context, this).apply { showAtView(view) }
        }
    }

    fun onAudioDeviceClick(view: View) {
        showAudioDeviceDialog()
    }

    fun onNotesClick(view: View) {
        viewModel.onNotesClick()
    }

    fun onDebugToggleClick(view: View) {
        viewModel.onRecordingIndicatorClick()
    }

    /**
     * Closes any other dialog or popup first so only this one is tracked. A missing alert id
     * becomes an empty string. The positive button falls back to the platform OK text. The other
     * buttons, the title and the checkbox are passed through, possibly null.
     */
    private fun showInfoDialog(alert: AlertMessage) {
        dismissDialogs()
        context?.let {
            val message = alert.id ?: ""
            MessageDialog.newInstance(
                context = it,
                id = message,
                message = alert.message,
                positiveButtonResId = alert.acceptButton ?: android.R.string.ok,
                checkBoxText = alert.checkBox,
                negativeButtonResId = alert.cancelButton,
                neutralButtonResId = alert.neutralButton,
                title = alert.title,
                titleResId = null,
            ).also { dialog ->
                dialog.showDialogFragment(this)
                currentDialog = dialog
            }
        }
    }

    fun showMeetingEndingDialog(event: Event<SessionEndReason>) {
        // A handled or empty event closes the meeting-ending dialog only if it is the tracked one.
        // A new reason replaces any open dialog, and the when over both SessionEndReason values
        // picks the message.
        val reason = event.getContentIfNotHandled()
        if (reason == null) {
            dismissDialogIfMatches("dialog_meeting_ending")
        } else {
            dismissDialogs()
            val messageId = when (reason) {
                SessionEndReason.SINGLE_USER -> R.string.dialog_meeting_ending_message_alone
                SessionEndReason.HOST_INACTIVE -> R.string.dialog_meeting_ending_message_host_invalid
            }
            context?.let {
                MessageDialog.newInstance(
                    context = it,
                    id = "dialog_meeting_ending",
                    message = getString(messageId),
                    title = getString(R.string.dialog_meeting_ending_title),
                    titleResId = null,
                    positiveButtonResId = android.R.string.ok
                ).also { dialog ->
                    dialog.showDialogFragment(this)
                    currentDialog = dialog
                }
            }
        }
    }

    fun onPagesChanged(numPages: Int) {
        // Passes the page count straight to the adapter's videoCount.
        pagerAdapter.videoCount = numPages
    }

    fun onPageListChanged(mode: VideoLayoutMode) {
        pagerAdapter.videoMode = mode
        // The page list is rebuilt for the new mode, so the current position is reported again to
        // tell the view model which screen now sits there. During a configuration change that
        // report is skipped.
        pageChangeCallback.onPageSelected(pager.currentItem)
    }

    fun onButtonsPanelVisibilityChanged(isVisible: Boolean) {
        buttonsPanel.setVisibleAnimated(
            isVisible,
            R.dimen.overlay_button_size
        )
        // Hiding the panel also closes the popup; showing it leaves popup state as it is.
        if (!isVisible) {
            popup?.dismiss()
        }
    }

    fun onAttendeesTabClick(view: View) {
        // The log bundle is filled by AttendeeCountLogger, which is given this fragment.
        Analytics.logEvent("Mobile App - Meeting - Tap Attendees in Tabbar", bundleInitializer = AttendeeCountLogger(this))
        navigateFromFragment(R.id.meeting_to_attendeeFragment)
        viewModel.onScreenSelectedName("attendees")
    }

    fun onVideoToggleClick(view: View) {
        // The selected state means video is on, so a selected button logs disable and asks for
        // video off, and an unselected one does the reverse.
        Analytics.logEvent(if (view.isSelected) "Mobile App - Meeting - Disable Video" else "Mobile App - Meeting - Enable Video")
        viewModel.onVideoToggled(!view.isSelected)
    }

    fun onSettingsClick(view: View) {
        viewModel.showSettings()
    }

    fun onMuteToggleClick(view: View) {
        // The event name is chosen from the mute state before toggling, so a muted user logs
        // unmute.
        Analytics.logEvent(if (viewModel.isAudioMuted.isTrue()) "Mobile App - Meeting - Unmute myself" else "Mobile App - Meeting - Mute myself")
        viewModel.toggleMicMute()
    }

    fun onTouchOverlayTouch(view: View, event: MotionEvent): Boolean {
        viewModel.onUserInteraction()
        // Returns false so the touch is not consumed and still reaches the views below the
        // overlay; it only reports user activity to the view model.
        return false
    }

    fun onPagerTouchChatOpen(view: View) {
        viewModel.onScreenShareIn(pagerAdapter.hasScreenShare)
    }

    fun onScreenCaptureResult(result: ActivityResult) {
        // Only RESULT_OK starts sharing, with the consent intent's data. A cancelled or denied
        // request leaves sharing off without a message.
        if (result.resultCode == Activity.RESULT_OK) {
            mediaCaptureViewModel.startScreenShare(result.data)
        }
    }

    fun onEmojiEnabledChanged(isEnabled: Boolean) {
        toggleEmojiButton.isEnabled = isEnabled
        popup?.dismiss()
    }

    fun onRalvoTorClick(view: View) {
        Analytics.logEvent("Mobile App - Meeting Settings - Tap Meeting Settings in More menu")
        navigateFromFragment(R.id.meeting_to_ralvoTorFragment)
        viewModel.onScreenSelectedName("meeting_settings")
    }

    fun onScreenShareStateChanged(isSharingScreen: Boolean) {
        pagerAdapter.isSharingScreen = isSharingScreen
        toggleScreenShare?.isSelected = isSharingScreen
    }

    fun onUnreadCountChanged(active: Int) {
        // Any positive count marks the adapter as having videos, and 0 clears it. The same count
        // is stored for Analytics, which the battery-low loggers read back through
        // putVideoFeedsCount.
        pagerAdapter.hasVideos = active > 0
        Analytics.setVideoFeedsCount(active)
    }

    private fun dismissDialogs() {
        // dismissAllowingStateLoss lets this run from onStop and from event callbacks after state
        // is saved without throwing. currentDialog is not cleared here.
        currentDialog?.dismissAllowingStateLoss()
        popup?.dismiss()
    }

    private fun dismissDialogIfMatches(id: String) {
        // Only dialogs that implement DialogIdProvider can match. A different or untracked dialog
        // is left open, and a match is closed with plain dismiss.
        if ((currentDialog as? DialogIdProvider)?.dialogId == id) {
            currentDialog?.dismiss()
        }
    }

    // Hides the system bars while enabled; the cutout mode is only changed when forced
    private fun setFullscreenMode(enabled: Boolean, force: Boolean) {
        activity?.let { activity ->
            if (force) {
                // Display cutout modes exist from API 28; older devices only get the system UI
                // flags below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.window.attributes = activity.window.attributes.apply {
                        layoutInDisplayCutoutMode = when (enabled) {
                            true -> WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                            false -> WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                        }
                    }
                }
            }
            // Enabled uses sticky immersive mode, so swiped-in bars hide again by themselves.
            // Disabled sets 0, which clears every flag on the decor view, including any set
            // elsewhere.
            activity.window.decorView.systemUiVisibility = when (enabled) {
                true -> View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                false -> 0
            }
        }
    }

    private fun showAudioDeviceDialog() {
        // An empty device list opens no dialog and logs nothing. The selection callback is set on
        // the dialog class before showing, so the picked device goes to selectAudioDevice.
        viewModel.getAudioDevices().takeUnless { it.isEmpty() }?.let { devices ->
            context?.let {
                val activeDevice = viewModel.getSelectedAudioDevice()
                AudioDeviceDialogFragment().also {
                    val arguments = Bundle().apply {
                        // The dialog gets the active device and the full list as serializable
                        // arguments. The list is cast to ArrayList for putSerializable.
                        putSerializable("value", activeDevice)
                        putSerializable("devices_list", devices as ArrayList<*>)
                    }
                    AudioDeviceDialogFragment.setSelectionListenerCallback { item -> viewModel.selectAudioDevice(item) }
                    it.arguments = arguments
                    it.showDialogFragment(this)
                    currentDialog = it
                }
                Analytics.logEvent("Mobile App - Meeting - Tap Switch Audio Device in More menu") {
                    // Logs the selected device type's name in lower case, read again after the
                    // dialog is shown.
                    putString("active_device", viewModel.getSelectedAudioDevice().type.name.lowercase())
                }
            }
        }
    }

    private fun showBatteryLowDialog() {
        dismissDialogs()
        context?.let {
            // Cancel is a neutral button and the positive button turns video off. Other dialogs
            // and popups are closed first, and this one becomes currentDialog, so the false
            // battery event can close it by id.
            MessageDialog.newInstance(
                context = it,
                id = "dialog_battery_low",
                message = getString(R.string.dialog_turn_off_video_message),
                neutralButtonResId = android.R.string.cancel,
                positiveButtonResId = R.string.dialog_turn_off_button,
                title = getString(R.string.dialog_disable_video_battery_title),
                titleResId = null,
            ).also { dialog ->
                dialog.showDialogFragment(this)
                currentDialog = dialog
            }
        }
    }

    private fun requestScreenCapture() {
        // The service is type-checked before use; if it is missing or of another type, nothing is
        // launched. The system consent screen's result comes back through
        // screenCaptureResultLauncher.
        activity?.getSystemService(Context.MEDIA_PROJECTION_SERVICE)?.let {
            if (it is MediaProjectionManager) {
                screenCaptureResultLauncher.launch(it.createScreenCaptureIntent())
            }
        }
    }

    companion object {

        /**
         * Pager scroll state treated as the resting value, equal to ViewPager2's idle state.
         */
        const val DEFAULT_SCROLL_STATE = ViewPager2.SCROLL_STATE_IDLE
    }
}
