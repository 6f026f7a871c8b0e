/*
 * Holds the join screen's form state and turns it into join requests. The text-change callbacks
 * store the code, name and email and clear stale errors. validateAndJoin checks the three fields,
 * posts field errors and the view to focus, saves the profile, then publishes a MeetingJoinData
 * event for observers to act on. Meeting errors from the interactor feed several derived streams
 * for field messages, dialogs and password state. handleDialogResult handles dialog results by
 * opening another app, joining with a new code, or retrying with a password.
 */
package join.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import analytics.Analytics
import app.dialog.AlertMessage
import app.dialog.MeetingJoinData
import app.dialog.PasswordDialogData
import app.domain.meeting.MeetingInteractor
import app.domain.meeting.ProfileInteractor
import app.email.domain.codePattern
import app.email.domain.emailPattern
import app.email.domain.isPackageInstalled
import app.email.domain.openPlayStore
import app.email.domain.shortcutPattern
import app.email.domain.startActivitySafely
import app.email.domain.webUrlPattern
import app.logging.LogManager
import app.meeting.dialogs.ActivityDataMapper
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.error.MeetingError
import app.meeting.error.MeetingError.MeetingErrorType.SECURED_MEETING_PASSWORD_INVALID
import app.meeting.ui.MeetingErrorMessageLiveData
import app.util.event.Event
import app.util.event.setEvent
import app.util.event.toEventLiveData
import com.necam.mobilemeetings.R
import meetingstate.CombinedLiveData
import resources.ResourcesProvider

/**
 * meetingInteractor is not kept as a property; it is only read while the derived error and waiting
 * streams below are built.
 */
class JoinMeetingViewModel(
    private val profileInteractor: ProfileInteractor,
    meetingInteractor: MeetingInteractor,
    private val activityMapper: ActivityDataMapper,
    private val mapper: MeetingDialogMapper,
    private val resourcesProvider: ResourcesProvider
) : ViewModel() {
    /**
     * Plain password, used only when no passcode hash is held. It is cleared when the code
     * switches between joins and when settingsState sees an invalid secured-meeting password, and
     * it is replaced by the password dialog's entry.
     */
    private var password: String? = null
    private val logger = LogManager.createLogger("JoinMeetingFragmentViewModel", "UI")

    /**
     * The last join request. errorState, settingsState and the password dialog branch read its
     * content back, so a retry reuses the last submitted data.
     */
    private val meetingLiveData: MutableLiveData<Event<MeetingJoinData>> = MutableLiveData()
    /**
     * Carries view ids rather than messages: the field to focus after a failed validation, or
     * cancelBtn once a join is accepted.
     */
    private val codeErrorLiveData: MutableLiveData<Event<Int>> = MutableLiveData()
    private val intentLiveData: MutableLiveData<Event<Intent>> = MutableLiveData()
    /**
     * Holds a string resource id, or null to clear the message, and unlike the other streams it is
     * not wrapped in Event.
     */
    private val nameErrorLiveData: MutableLiveData<Int> = MutableLiveData()
    private val loadingLiveData: MutableLiveData<Event<Boolean>> = MutableLiveData()

    // The meeting's error events; their content is never null (no error is posted as a null event).
    @Suppress("UNCHECKED_CAST")
    private val meetingErrors = meetingInteractor.meetingError as MutableLiveData<Event<MeetingError>>

    /**
     * logJoinEvent reads this state's content and skips analytics while it is true.
     */
    private val waiting: MutableLiveData<Event<Boolean>> =
        meetingInteractor.getWaitingState().toEventLiveData()
    /**
     * emailError and codeError come from the same error stream and differ only in the last
     * argument. validateAndJoin and the change callbacks also post resource ids or null into them
     * directly.
     */
    private val emailError =
        MeetingErrorMessageLiveData(mapper, meetingErrors, 1)
    private val codeError =
        MeetingErrorMessageLiveData(mapper, meetingErrors, 0)
    private val codeLiveData =
        CombinedLiveData<String>(arrayOf(meetingInteractor.meetingError)) {
            mapper.noInternetMessage(it)
        }
    private val codeState =
        CombinedLiveData<AlertMessage>(arrayOf(meetingInteractor.meetingError)) {
            mapper.errorDialog(it)
        }
    /**
     * Recomputed for each meeting error. The result is null for every type except the two listed
     * below.
     */
    private val errorState =
        CombinedLiveData<Pair<String?, MeetingJoinData?>>(arrayOf(meetingInteractor.meetingError)) { error ->
            val result: Pair<String?, MeetingJoinData?>?
            val joinInfo = meetingLiveData.value?.content
            // only the error types at ordinals 3 and 11 carry the message and the join data on
            result =
                when (error.type.ordinal) {
                    // The join data is whatever meetingLiveData last held, so the second element
                    // is null if no join was submitted through this view model.
                    3, 11 -> Pair(
                        error.message,
                        joinInfo
                    )
                    else -> null
                }
            result
        }
    private val settingsState =
        CombinedLiveData<PasswordDialogData>(arrayOf(meetingInteractor.meetingError)) { error ->
            error.type.takeIf { it == SECURED_MEETING_PASSWORD_INVALID }?.let {
                // This side effect runs each time the combined data recomputes, so the rejected
                // password is not sent again on the next validateAndJoin.
                this@JoinMeetingViewModel.password = null
            }
            val joinInfo = meetingLiveData.value
            mapper.passwordErrorState(error, joinInfo?.content)
        }
    private var meetingCode: String? = null
    private var email: String? = null
    private var name: String? = null
    private var passcode: String? = null
    /**
     * Code of the last join that passed validation, used to notice a switch to a different
     * meeting.
     */
    private var lastCode: String? = null
    /**
     * Set by any code edit and never reset here, so joinVia reports manual entry for the rest of
     * this view model's life.
     */
    private var manualEntry = false

    /**
     * Profile values win over intent values. For example, with a profile userName of null and an
     * intent name of "A" the name becomes "A", but with a userName of "B" it stays "B". The hash
     * becomes passcode, which validateAndJoin prefers over password.
     */
    fun applyIntentParameters(hash: String?, pass: String?, name: String?, email: String?) {
        logger.log("Intent parameters hash=${hash?.let { "***" }} pass=${pass?.let { "***" }} name=$name email=$email")
        this.passcode = hash
        this.password = pass
        this.name = profileInteractor.userName ?: name ?: profileInteractor.userPhone
        this.email = profileInteractor.savedEmail ?: email ?: profileInteractor.userSubtitle
    }

    /**
     * An identical text, for example the field being refilled, keeps the current error, but
     * manualEntry is still set.
     */
    fun onCodeChanged(text: String) {
        if (text != meetingCode) {
            codeError.postValue(null)
        }
        meetingCode = text
        manualEntry = true
    }

    fun onNameChanged(text: String) {
        // The text is compared with the effective name, so the first keystroke is measured against
        // the default value shown in the field.
        val profile = name ?: profileInteractor.userName ?: profileInteractor.userPhone
        if (text != profile) {
            nameErrorLiveData.postValue(null)
        }
        name = text
    }

    fun onEmailChanged(text: String) {
        val save = email ?: profileInteractor.savedEmail ?: profileInteractor.userSubtitle
        if (text != save) {
            emailError.postValue(null)
        }
        email = text
    }

    fun getLoading(): MutableLiveData<Event<Boolean>> {
        return loadingLiveData
    }

    fun getEmail(): String? {
        return email ?: profileInteractor.savedEmail ?: profileInteractor.userSubtitle
    }

    fun getName(): String? {
        return name ?: profileInteractor.userName ?: profileInteractor.userPhone
    }

    fun getCodeError():MeetingErrorMessageLiveData{
        return this.codeError
    }

    fun getEmailError():MeetingErrorMessageLiveData{
        return this.emailError
    }

    fun getCodeErrorLiveData(): MutableLiveData<Event<Int>> {
        return codeErrorLiveData
    }

    fun getIntentLiveData(): MutableLiveData<Event<Intent>> {
        return intentLiveData
    }

    fun getMeetingLiveData(): MutableLiveData<Event<MeetingJoinData>> {
        return meetingLiveData
    }

    fun getNameError(): MutableLiveData<Int> {
        return nameErrorLiveData
    }

    fun getErrorState() : CombinedLiveData<Pair<String?,MeetingJoinData?>>{
        return this.errorState
    }

    fun getSettingsState() : CombinedLiveData<PasswordDialogData>{
        return this.settingsState
    }

    fun getCodeState() : CombinedLiveData<AlertMessage>{
        return this.codeState
    }

    fun getCodeLiveData() : CombinedLiveData<String>{
        return this.codeLiveData
    }

    fun getWaiting() = waiting

    /**
     * The code must be non-blank and match one of three patterns, the email must be non-blank and
     * match the email pattern, and the name only needs to be non-blank.
     */
    fun validateAndJoin(code: String, email: String, name: String) {
        logger.log("Join validation [$code, $email, $name, ${passcode?.let { "***" }}]")
        val codeError =
            if (code.isBlank()) R.string.validation_code_empty else
                if (!webUrlPattern().matcher(code)
                        .matches() && !codePattern().matcher(code)
                        .matches() && !shortcutPattern().matcher(code)
                        .matches()
                ) R.string.validation_code_invalid else null
        val emailError =
            if (email.isBlank()) R.string.validation_email_empty else
                if (!emailPattern().matcher(email)
                        .matches()
                ) R.string.validation_email_invalid else null
        val userNameError =
            if (name.isBlank()) R.string.validation_username_invalid else null
        // Only the first failing field, in the order code, name, email, gets focus. For example, a
        // blank code with a bad email focuses the code field, while both messages are still posted
        // below.
        when {
            codeError != null -> {
                codeErrorLiveData.postValue(Event(R.id.codeEditText))
            }
            userNameError != null -> {
                codeErrorLiveData.postValue(Event(R.id.nameEditText))
            }
            emailError != null -> {
                codeErrorLiveData.postValue(Event(R.id.emailEditText))
            }
        }
        // Valid fields receive null here, which clears messages left from an earlier attempt.
        this.codeError.postValue(codeError)
        nameErrorLiveData.postValue(userNameError)
        this.emailError.postValue(emailError)
        if (codeError == null && emailError == null && userNameError == null) {
            logger.info("Join meeting: code = $code, email = $email")
            // Credentials survive the first join (lastCode is null) and a resubmission of the same
            // code. Joining "111" and then "222" drops both the password and the passcode.
            if (lastCode != code) {
                if (lastCode != null) {
                    password = null
                    passcode = null
                }
            }
            lastCode = code
            codeErrorLiveData.postValue(Event(R.id.cancelBtn))
            profileInteractor.saveName(name)
            profileInteractor.saveEmail(email)
            profileInteractor.saveMeetingCode(code)
            // A held passcode is sent flagged as a hash. Otherwise the plain password, possibly
            // null, is sent unflagged.
            val joinData = passcode?.let {
                MeetingJoinData(code, name, email, it, true)
            } ?: MeetingJoinData(code, name, email, password, false)
            // setValue is used instead of postValue, so this must run on the main thread. The data
            // goes through activityMapper before it is published.
            meetingLiveData.value = Event(activityMapper.mapJoinData(joinData))
        }
    }

    fun logJoinEvent(code: String) {
        // A join made while the waiting state's content is true is not logged.
        if (waiting.value?.content != true) {
            Analytics.logEvent("Mobile App - Join screen - Join Meeting") {
                putString("meeting_id", resolveMeetingId(code))
                putString("join_via", joinVia())
            }
        }
    }

    fun showLoading() {
        // Nothing in this class posts false to this stream.
        loadingLiveData.postValue(Event(true))
    }

    /**
     * Nothing happens when activity is null. The dialog id selects the branch, and unknown ids are
     * ignored.
     */
    fun handleDialogResult(activity: Activity?, dialogId: String, data: Bundle) {
        activity?.let {
            when (dialogId) {
                "MCU_MEETING" -> {
                    // A code from the dialog replaces the stored one. Without one, the last typed
                    // code is used.
                    data.getString("string_arg")?.let {
                        meetingCode = it
                    }
                    // The meeting is handed to a separate app identified by its package name. If
                    // that app is missing, its store page is opened instead.
                    if (it.isPackageInstalled("com.necam.mobilewebinars")) {
                        val meetingId: String? = meetingCode
                        val usermail =email
                        val username = name
                        // The code becomes the URL path, and the name and email are added as query
                        // parameters only when present, under keys read from string resources.
                        val url  = Uri.Builder().apply {
                            scheme("https")
                            authority("webinar.meetings.example")
                            path(meetingId)
                            username?.let {
                                appendQueryParameter(resourcesProvider.getString(R.string.arg_navigation_name), it)
                            }
                            usermail?.let {
                                appendQueryParameter(resourcesProvider.getString(R.string.arg_navigation_email), it)
                            }
                        }.build().toString()
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // Setting the package keeps another handler from taking the URL.
                        intent.setPackage("com.necam.mobilewebinars")
                        it.startActivitySafely(intent)
                    } else {
                        it.openPlayStore("com.necam.mobilewebinars")
                    }
                }
                "STARTING_SECOND_MEETING" -> {
                    val code = data.getString("string_arg")
                    val savedEmail = email
                    val savedName = name
                    // Joins only when code, email and name are all present, without validation or
                    // activityMapper. No password is sent, so stored credentials are not reused.
                    if (code != null && savedEmail != null && savedName != null) {
                        meetingLiveData.postValue(
                            Event(
                                MeetingJoinData(
                                    code,
                                    savedName,
                                    savedEmail,
                                    null,
                                    false
                                )
                            )
                        )
                    }
                }
                "dialog_meeting_secured" -> {
                    val password = data.getString("ARG_PASSWORD")
                    // A missing or blank password does not trigger a join. It posts an
                    // enter-password error together with the last join data through settingsState.
                    if (password == null || password.isBlank()) {
                        var joinData: MeetingJoinData? = null
                        val content =
                            R.string.dialog_error_enter_password
                        meetingLiveData.value?.let { event ->
                            joinData = event.content
                        }
                        settingsState.setEvent(mapper.errorState(content, joinData))
                    } else {
                        this.password = password
                        // Dropping the passcode makes later validateAndJoin calls send this plain
                        // password.
                        passcode = null
                        codeErrorLiveData.postValue(Event(R.id.cancelBtn))
                        val event = meetingLiveData.value
                        var joinData: Event<MeetingJoinData>? = null
                        event?.content?.let { info ->
                            logger.log("Join info [${info.meetingIdentifier}, ${info.email}, ${info.userName}, ${info.password?.let { "***" }}]")
                            joinData = Event(
                                info.copy(
                                    password = password,
                                    isPasswordHash = false
                                )
                            )
                        }
                        // Publishes a copy of the last join data carrying the new password. If no
                        // join was submitted before, null is assigned.
                        meetingLiveData.value = joinData
                    }
                }
            }
        }
    }

    /**
     * Patterns are tried in the order code, shortcut, URL, and the first match decides. Text
     * matching none of them yields null.
     */
    fun resolveMeetingId(meetingId: String): String? {
        return when {
            codePattern().matcher(meetingId)
                .matches() -> "meeting_code"
            shortcutPattern().matcher(meetingId)
                .matches() -> "meeting_shortcut"
            webUrlPattern().matcher(meetingId)
                .matches() -> "webURL_code"
            else -> null
        }
    }

    fun joinVia(): String {
        // Any code edit counts as manual entry. Otherwise the join is reported as coming from a
        // deeplink.
        return if (manualEntry) "manual_enter" else "deeplink"
    }
}
