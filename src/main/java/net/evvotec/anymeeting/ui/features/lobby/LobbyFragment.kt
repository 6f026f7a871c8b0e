/*
 * Shows a waiting screen for a meeting and lets the user join once the host has started it.
 * onViewCreated reads the join data and host name from the arguments, closing at once if the join
 * data is missing. It then wires observers on the fragment's LobbyViewModel and the
 * activity-scoped MainActivityViewModel that switch between loading and join states, show error,
 * password and toast UI, and request permissions before joining. Meeting status drives
 * onMeetingStatusChanged, which updates texts, the bell animation and screenName, which onStart
 * logs. Cancelled dialogs, back presses and description events all leave through closeLobby.
 */
package net.evvotec.anymeeting.ui.features.lobby

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isInvisible
import analytics.Analytics
import bundle.BaseFragment
import com.necam.mobilemeetings.R
import app.dialog2.MessageDialog
import app.dialog2.PasswordDialogFragment
import app.util.event.observeEvent
import extensions.activityViewModelsWithFactory
import app.email.domain.findNavControllerSafely
import app.email.domain.getFragmentArgumentString
import app.email.domain.setVisible
import app.email.domain.showDialogFragment
import app.email.domain.showToast
import extensions.viewModelsWithFactory
import app.home.DispatchingClickListener
import kotlinx.android.synthetic.main.fragment_lobby.*
import app.lobby.ui.LobbyDialogActions
import app.lobby.ui.LobbyObserver
import app.lobby.ui.LobbyViewModel
import app.main.update.MainActivityViewModel
import app.dialog.MeetingJoinData
import net.evvotec.anymeeting.ui.MainActivity

class LobbyFragment : BaseFragment(
    R.layout.fragment_lobby,
    navigationIcon = R.drawable.ic_toolbar_close
) {
    val lobbyViewModel: LobbyViewModel by viewModelsWithFactory()
    private val joinViewModel: MainActivityViewModel by activityViewModelsWithFactory()
    /**
     * Starts as the not-started name and is switched in onMeetingStatusChanged, so a later onStart
     * logs the screen that was last shown.
     */
    private var screenName: String = "lobby_meeting_not_started"

    private fun onMeetingStatusChanged(
        hostUsername: String,
        joinData: MeetingJoinData,
        meetingStartedState: Boolean?
    ) {
        // A null status is treated as not yet known, so the UI is left unchanged.
        if (meetingStartedState == null) return

        // Started: the join layout appears and the bell progress is filled before its animation
        // plays.
        if (meetingStartedState) {
            screenName = "lobby_meeting_started"
            Analytics.logScreenChange(this, "lobby_meeting_started")

            joinLayout.setVisible(true)
            titleText.text = getString(R.string.lobby_meeting_started_title)
            descText.text = getString(R.string.lobby_meeting_started_description, hostUsername)
            bellProgress.progress = 1F
            bellAnimation.progress = 1F
            bellAnimation.playAnimation()
        } else {
            // Not started: the join layout is hidden, the join button state is restored, the bell
            // is reset and stopped, and the view model starts its timer with this join data.
            Analytics.logEvent("Mobile App - Lobby - Meeting Not Started Shown")

            joinLayout.setVisible(false)
            showJoinState()
            titleText.text = getString(R.string.error_meeting_not_hosting, hostUsername)
            bellAnimation.progress = 0f
            bellAnimation.cancelAnimation()
            lobbyViewModel.startTimer(joinData)
        }
    }

    /**
     * Positive dialog results are handed to the view model with the activity and the dialog id.
     */
    override fun onDialogPositive(id: String, dialogResult: Bundle) {
        lobbyViewModel.onDialogResult(activity, id, dialogResult)
    }

    /**
     * Cancelling any dialog leaves the lobby after the base handling.
     */
    override fun onDialogCancel(id: String, dialogResult: Bundle) {
        super.onDialogCancel(id, dialogResult)
        closeLobby()
    }

    override fun onResume() {
        super.onResume()
        // Tied to the view lifecycle owner so the callback goes away with the view; a new callback
        // is added on every resume.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    closeLobby()
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()

        Analytics.logScreenChange(this, screenName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing value, or one of another type, gives null through the safe cast.
        val joinData = arguments?.getSerializable(
            getString(R.string.arg_navigation_lobby_logindata)
        ) as? MeetingJoinData

        // Without join data the lobby can neither start the timer nor join, so it closes.
        if (joinData == null) {
            closeLobby()
            return
        }

        // Falls back to a default string when no host name argument was passed.
        val hostUsername = this.getFragmentArgumentString(
            R.string.arg_navigation_lobby_hostname
        ) ?: getString(R.string.error_default_host_message)

        // Shared by several observers below; isInvisible hides the join button but keeps its
        // layout space.
        fun showLoading() {
            loadingText.setVisible(true)
            joinProgress.setVisible(true)
            joinBtn.isInvisible = true
        }

        lobbyViewModel.timerValue.observe(viewLifecycleOwner) {
            timerText.text = it.toString()
        }

        // The timer text is disabled while work is in progress.
        lobbyViewModel.inProgress.observe(viewLifecycleOwner) {
            timerText.isEnabled = !it
        }
        lobbyViewModel.timerValue.observe(viewLifecycleOwner, LobbyObserver(this, 0))
        lobbyViewModel.inProgress.observe(viewLifecycleOwner, LobbyObserver(this, 1))
        // A join from the lobby into a locked meeting waits in the waiting room.
        lobbyViewModel.meetingInteractor.getWaitingState().observe(viewLifecycleOwner, LobbyObserver(this, 3))

        // Each join event switches to loading, then asks the activity's permission handler for
        // permissions with the join data; if the activity is not a MainActivity, nothing is
        // requested.
        lobbyViewModel.joinDataLiveData.observeEvent(viewLifecycleOwner) { joinMeetingData ->
            showLoading()
            // The permission request code depends on the platform version
            val requestCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 302 else 301
            (activity as? MainActivity)?.permissionHandler?.requestPermissions(
                activity,
                requestCode,
                LobbyDialogActions(this, this, joinMeetingData)
            )
        }

        // Each status value reaches onMeetingStatusChanged with the host name and join data
        // captured above.
        lobbyViewModel.meetingState.observe(viewLifecycleOwner) {
            onMeetingStatusChanged(hostUsername, joinData, it)
        }

        // Any connected or permission value from the activity view model switches the screen to
        // loading.
        joinViewModel.meetingConnected.observe(viewLifecycleOwner) {
            showLoading()
        }
        joinViewModel.meetingConnected.observe(viewLifecycleOwner, LobbyObserver(this, 2))
        joinViewModel.meetingPermission.observe(viewLifecycleOwner) {
            showLoading()
        }

        // Errors hide every join control, then show a message dialog whose id falls back to
        // dialog_meeting_error and whose button falls back to the platform OK label.
        lobbyViewModel.errorState.observeEvent(viewLifecycleOwner) { errorState ->
            loadingText.isInvisible = true
            joinBtn.setVisible(false)
            joinProgress.setVisible(false)

            context?.let {
                MessageDialog.newInstance(
                    it,
                    id = errorState.id ?: "dialog_meeting_error",
                    message = errorState.message,
                    title = errorState.title,
                    titleResId = null,
                    positiveButtonResId = errorState.acceptButton ?: android.R.string.ok
                ).showDialogFragment(this)
            }
        }

        // A description event is shown as a toast and then closes the lobby.
        lobbyViewModel.description.observeEvent(viewLifecycleOwner) {
            context?.showToast(it)
            closeLobby()
        }

        // A room state event opens the password dialog with the given initial text and error.
        lobbyViewModel.roomState.observeEvent(viewLifecycleOwner) { state ->
            PasswordDialogFragment.newInstance(
                id = "dialog_meeting_secured",
                titleRes = R.string.dialog_meeting_secured_title,
                initialText = state.initialText,
                errorRes = state.error
            ).showDialogFragment(this)
        }

        // true switches to loading; false restores the join button.
        lobbyViewModel.statusLiveData.observeEvent(viewLifecycleOwner) { started ->
            if (started) {
                showLoading()
            } else {
                showJoinState()
            }
        }

        joinBtn.setOnClickListener(DispatchingClickListener(joinData, this))
    }

    /**
     * Reverses showLoading: the join button is visible, the spinner hidden, and the loading text
     * hidden while keeping its space.
     */
    fun showJoinState() {
        loadingText.isInvisible = true
        joinBtn.setVisible(true)
        joinProgress.setVisible(false)
    }

    private fun closeLobby() {
        // The close is logged even when no navigation follows.
        Analytics.logEvent("Mobile App - Lobby - Close Lobby")
        // A null controller fails the check below, so nothing is popped.
        val navController = findNavControllerSafely()
        // Pop only while the lobby is the current destination
        if (navController?.currentDestination?.id == R.id.lobbyFragment) {
            navController.popBackStack()
        }
    }
}
