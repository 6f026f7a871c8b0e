/*
 * Drives the join-meeting screen: the code, email and name fields feed the join view model as they
 * change. Submitting hides the keyboard, switches to the joining state and asks the view model to
 * validate and join. The view model answers through one-shot events and live data, which the
 * fragment turns into field errors, dialogs, toasts, permission requests, navigation to the lobby
 * or meeting screen, and activity launches. The activity-scoped session view model reports
 * connecting, connected and permission changes. Those changes toggle between the two visibility
 * states, showJoiningState and resetJoinUi, of the join button, cancel button, progress bar and
 * loading text.
 */
package net.evvotec.anymeeting.ui.features.join

import android.os.Build
import extensions.ViewModelFactory
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.core.widget.addTextChangedListener
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.google.android.material.textfield.TextInputLayout
import com.necam.mobilemeetings.R
import kotlinx.android.synthetic.main.fragment_join_meeting.*
import analytics.Analytics
import bundle.BaseFragment
import common.CodeTextWatcher
import app.dialog2.MessageDialog
import app.dialog2.PasswordDialogFragment
import app.util.event.observeEvent
import extensions.*
import app.email.domain.getFragmentArgumentString
import app.email.domain.consumeBoolean
import app.email.domain.hideKeyboard
import app.email.domain.navigateFromFragment
import app.email.domain.setVisible
import app.email.domain.showDialogFragment
import app.email.domain.showToast
import app.email.domain.startActivitySafely
import join.ui.JoinMeetingObserver
import join.ui.JoinMeetingPermissionCallback
import join.ui.JoinMeetingViewModel
import listeners.ClickListener
import app.logging.LogManager
import app.main.update.MainActivityViewModel
import net.evvotec.anymeeting.ui.MainActivity

class JoinMeetingFragment : BaseFragment(R.layout.fragment_join_meeting) {

    private val logger = LogManager.createLogger("JoinMeetingFragment", "UI")
    /**
     * Scoped to this fragment; the session model below is shared with the hosting activity and
     * outlives this screen.
     */
    private val joinViewModel: JoinMeetingViewModel by viewModels { ViewModelFactory }

    val sessionViewModel: MainActivityViewModel by activityViewModels { ViewModelFactory }

    override fun onStart() {
        super.onStart()

        Analytics.logScreenChange(this, "join_screen")
    }

    @Suppress("LongMethod", "UnsafeCallOnNullableType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments are copied into the code field and view model only on first creation, so a
        // recreation does not apply them again over the current state.
        if (savedInstanceState == null) {
            codeEditText.setText(getFragmentArgumentString(R.string.arg_navigation_meeting_code))
            joinViewModel.applyIntentParameters(
                getFragmentArgumentString(R.string.arg_navigation_meeting_password_hash),
                getFragmentArgumentString(R.string.arg_navigation_meeting_password),
                getFragmentArgumentString(R.string.arg_navigation_name),
                getFragmentArgumentString(R.string.arg_navigation_email)
            )
        }

        setupValidatedField(codeLayout)
        setupValidatedField(emailLayout)
        setupValidatedField(nameLayout)

        with (codeEditText) {
            addTextChangedListener(CodeTextWatcher())
            addTextChangedListener {
                joinViewModel.onCodeChanged(it.toString())
            }
            // Done on the keyboard triggers showLoading, whose loading event then calls
            // submitJoin; returning true consumes the action, and any other action falls through
            // to default handling.
            setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        joinViewModel.showLoading()
                        true
                    } else
                        false
                }
            }

        with(emailEditText) {
            addTextChangedListener {
                joinViewModel.onEmailChanged(it.toString())
                // The code field's IME action depends on whether email and name are both filled,
                // so changes to either field recompute it.
                updateImeOptions()
            }
        }

        with (nameEditText) {
            addTextChangedListener {
                joinViewModel.onNameChanged(it.toString())
                updateImeOptions()
            }
        }

        // These setText calls come after the listeners are attached, so they also fire
        // onNameChanged, onEmailChanged and updateImeOptions.
        with(nameEditText) {
            setText(joinViewModel.getName())
        }

        with(emailEditText) {
            setText(joinViewModel.getEmail())
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    joinViewModel.showLoading()
                    true
                } else {
                    false
                }
            }
        }

        nameEditText.clearFocus()

        // Done on the code or email keyboard reaches submitJoin only through this event, not by
        // calling it directly.
        joinViewModel.getLoading().observeEvent(viewLifecycleOwner) { submitJoin() }


        // Analytics is logged only for true, but JoinMeetingObserver receives every value.
        joinViewModel.getWaiting().observeEvent(viewLifecycleOwner) {
            if (it) Analytics.logEvent(
                "Mobile App - Join screen - Start Meeting",
                bundleInitializer = LogJoinEventLambda(
                    joinViewModel,
                    codeEditText.text.toString().trim()
                )
            )
            // A true value then opens the waiting room.
            JoinMeetingObserver(this, 5).onChanged(it)
        }
        joinViewModel.getMeetingLiveData().observeEvent(viewLifecycleOwner) {
            // A different permission group code is used below Android O (API 26). The request runs
            // only when the host is MainActivity with a permission handler; otherwise the meeting
            // event is dropped.
            val permissionGroup = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 302 else 301
            (activity as? MainActivity)?.permissionHandler?.requestPermissions(
                activity,
                permissionGroup,
                JoinMeetingPermissionCallback(this, this, it)
            )
        }

        // These use plain observe rather than events, so the current error is reapplied when the
        // view is recreated; a null value clears it.
        joinViewModel.getCodeError().observe(viewLifecycleOwner) { showCodeError(it) }
        joinViewModel.getEmailError().observe(viewLifecycleOwner) { showEmailError(it) }
        joinViewModel.getNameError().observe(viewLifecycleOwner) { showNameError(it) }

        // The form and the session's meeting flag are reset before the MessageDialog is built. A
        // missing id becomes an empty string, and a missing accept button falls back to the
        // platform OK label. Without a context the dialog is skipped, but the reset still happens.
        joinViewModel.getCodeState().observeEvent(viewLifecycleOwner) { alertData ->
            resetJoinUi()
            sessionViewModel.setMeetingFlag(false)
            context?.let {
                val newDialog = MessageDialog.newInstance(
                    it,
                    id = alertData.id.orEmpty(),
                    message = alertData.message,
                    title = alertData.title,
                    titleResId = null,
                    positiveButtonResId = alertData.acceptButton ?: android.R.string.ok,
                    negativeButtonResId = alertData.cancelButton,
                    data = alertData.data
                )

                newDialog.showDialogFragment(this)
            }
        }

        joinViewModel.getCodeLiveData().observeEvent(viewLifecycleOwner) { text ->
            context?.showToast(text)
        }

        // This event carries a pair of host name and login data, passed as arguments to the lobby
        // screen.
        joinViewModel.getErrorState().observeEvent(viewLifecycleOwner) { data ->
            resetJoinUi()

            val args = bundleOf(
                getString(R.string.arg_navigation_lobby_hostname) to data.first,
                getString(R.string.arg_navigation_lobby_logindata) to data.second
            )
            navigateFromFragment(R.id.action_joinMeetingFragment_to_lobbyFragment, args)
        }

        // Each event carries a view id, which FocusErrorListener focuses or scrolls to.
        joinViewModel.getCodeErrorLiveData().observeEvent(viewLifecycleOwner, FocusErrorListener(view,this))

        joinViewModel.getIntentLiveData().observeEvent(viewLifecycleOwner) { intent ->
            activity?.startActivitySafely(intent)
        }

        // Shown each time the event fires, prefilled with the event's text and error message.
        joinViewModel.getSettingsState().observeEvent(viewLifecycleOwner) { passwordDialogData ->
            PasswordDialogFragment.newInstance(
                "dialog_meeting_secured",
                R.string.dialog_meeting_secured_title,
                passwordDialogData.initialText,
                passwordDialogData.error
            ).showDialogFragment(this)
        }

        sessionViewModel.connectingState.observe(viewLifecycleOwner) { onConnectingChanged(it) }
        sessionViewModel.meetingConnected.observe(viewLifecycleOwner) { onConnectedChanged(it) }
        // Any permission update, whatever its value, returns the form to its idle state.
        sessionViewModel.meetingPermission.observe(viewLifecycleOwner) { resetJoinUi() }

        joinBtn.setOnClickListener { onJoinClick(it) }
        cancelBtn.setOnClickListener { onCancelJoinClick(it) }

        // Resource 0 removes the error icon, so only the error text is shown.
        codeLayout.setErrorIconDrawable(0)
        emailLayout.setErrorIconDrawable(0)
        nameLayout.setErrorIconDrawable(0)

        // Auto-join fires only when the argument is set and the code field is not blank.
        val autoJoin = arguments.consumeBoolean(context, R.string.arg_navigation_auto_join)
        if (autoJoin && !codeEditText.text.isNullOrBlank()) {
            submitJoin()
        }
    }

    override fun onDialogPositive(id: String, data: Bundle) {
        // Every positive result is forwarded with its id and data, together with the activity.
        joinViewModel.handleDialogResult(activity, id, data)
    }

    override fun onDialogCancel(id: String, data: Bundle) { }

    /**
     * A null value clears the layout's error and leaves the other controls alone. A resource id
     * first resets the joining state, so a failed validation brings the join button back.
     */
    fun showCodeError(stringRes: Int?) {
        val text = stringRes?.let { resetJoinUi(); getString(it) }
        codeLayout.error = text
    }

    fun showEmailError(stringRes: Int?) {
        val text = stringRes?.let { resetJoinUi(); getString(it) }
        emailLayout.error = text
    }

    fun showNameError(stringRes: Int?) {
        val text = stringRes?.let { resetJoinUi(); getString(it) }
        nameLayout.error = text
    }

    private fun onCancelJoinClick(@Suppress("UNUSED_PARAMETER") ignored: View) {

        logger.log("Cancel join click")

        // Only the session's meeting flag is cleared here; this method does not reset the UI
        // itself.
        sessionViewModel.setMeetingFlag(false)
    }

    fun resetJoinUi() {
        loadingText.visibility = View.INVISIBLE
        cancelBtn.visibility = View.INVISIBLE
        joinBtn.setVisible(true)
        joinProgress.setVisible(false)
    }

    private fun onJoinClick(@Suppress("UNUSED_PARAMETER") ignored: View) {
        submitJoin()
    }

    private fun setupValidatedField(layout: TextInputLayout) {
        // The end icon starts visible only if the field already has text, and HintStateWatcher
        // keeps it in step afterwards.
        layout.isEndIconVisible = !layout.editText?.text.isNullOrEmpty()
        layout.editText?.addTextChangedListener(HintStateWatcher(layout))

        layout.setEndIconOnClickListener(ClickListener(layout))
    }

    private fun showJoiningState() {
        loadingText.setVisible(true)
        cancelBtn.setVisible(true)
        joinProgress.setVisible(true)
        // INVISIBLE keeps the button's space in the layout, so hiding it does not shift the other
        // views.
        joinBtn.visibility = View.INVISIBLE
    }

    private fun submitJoin() {
        view?.hideKeyboard()
        showJoiningState()
        // The fields are trimmed first, so surrounding spaces never reach validation.
        joinViewModel.validateAndJoin(
            codeEditText.text.toString().trim(),
            emailEditText.text.toString().trim(),
            nameEditText.text.toString().trim()
        )
    }

    /**
     * If email and name are both non-blank the action becomes Done; if either is blank it stays
     * Next. Only the code field's action changes, and the method returns early when that view is
     * absent.
     */
    private fun updateImeOptions() {
        val codeField = codeEditText ?: return
        var option = EditorInfo.IME_ACTION_NEXT
        if (!emailEditText.text.isNullOrBlank()) {
            option = if (!nameEditText.text.isNullOrBlank()) EditorInfo.IME_ACTION_DONE else option
        }
        codeField.imeOptions = option
    }


    fun onConnectingChanged(isConnecting: Boolean) {
        if (isConnecting) showJoiningState() else resetJoinUi()
        // The fields are disabled while connecting, so the submitted values cannot be edited
        // mid-join.
        listOf(codeLayout, emailLayout, nameLayout)
            .forEach { it.isEnabled = !isConnecting }
    }

    fun onConnectedChanged(isConnected: Boolean) {
        // A false value does nothing here; only true logs the join with the trimmed code and opens
        // the meeting screen.
        if (isConnected) {
            val code = codeEditText.text.toString().trim()
            joinViewModel.logJoinEvent(code)
            navigateFromFragment(R.id.action_joinMeetingFragment_to_meetingFragment)
        }
    }

    companion object {
        const val NO_FLAGS = 0
    }
}
