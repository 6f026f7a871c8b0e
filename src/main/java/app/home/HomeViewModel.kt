/*
 * Drives the home screen: it turns deep links into meeting-start or open-URI events, exposes error
 * and not-authorized state built from the profile and meeting error sources, and runs the
 * meeting-start flow. That flow works out the meeting code, name and email, saves them, and then
 * posts join data. Outputs are LiveData, most of them one-shot Event wrappers. A single Job field
 * guards startMeeting so that only one start runs at a time. Separately, init loads user info to
 * identify the user for analytics. StartMeetingData posted on startMeetingEvent carries the same
 * three values that startMeeting takes.
 */
package app.home

import android.app.Activity
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import analytics.Analytics
import app.dialog.MeetingJoinData
import app.domain.meeting.MeetingInteractor
import app.domain.meeting.ProfileInteractor
import app.domain.meeting.SettingsInteractor
import app.email.domain.MeetingPatterns
import app.email.domain.openPlayStore
import app.email.domain.startActivitySafely
import app.logging.LogManager
import app.meeting.code.StartMeetingData
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.error.MeetingError
import app.util.event.Event
import app.util.event.postEvent
import meetingstate.CombinedLiveData
import com.necam.mobilemeetings.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HomeViewModel(
    private val conferenceDataMapper: MeetingDialogMapper,
    private val interactor: ProfileInteractor,
    private val settingsInteractor: SettingsInteractor,
    meetingInteractor: MeetingInteractor
) : ViewModel() {

    private val logger = LogManager.createLogger("HomeFragmentViewModel", "UI")
    /**
     * Holds the latest start coroutine, which startMeeting checks so it can refuse a second start
     * while one is still active.
     */
    private var job: Job? = null

    /**
     * startMeeting reads this user info to reject non-SFU users; its value may be null before
     * loading, and then the start goes ahead.
     */
    private val meetingState = interactor.userInfoLiveData

    val messageResId: MutableLiveData<Int> = MutableLiveData()

    val meetingName: LiveData<String> = meetingInteractor.meetingCode

    val meetingDetailsEvent: MutableLiveData<Event<MeetingJoinData>> = MutableLiveData()

    fun handleDeepLink(meetingUrl: Uri) {
        // Only a last path segment of "start" starts a meeting; any other link is passed on to be
        // opened as a URI, including one whose path has no segments.
        if (meetingUrl.pathSegments.lastOrNull() == "start") {
            // Each query parameter name comes from a string resource, and an absent parameter
            // yields null. A null meeting code passed to startMeeting makes it fall back to stored
            // join data.
            val meetingIdentifier = meetingUrl.getQueryParameter(conferenceDataMapper.getString(R.string.arg_navigation_meeting_code))
            val email = meetingUrl.getQueryParameter(conferenceDataMapper.getString(R.string.arg_navigation_email))
            val userName = meetingUrl.getQueryParameter(conferenceDataMapper.getString(R.string.arg_navigation_name))
            startMeetingEvent.postEvent(StartMeetingData(meetingIdentifier, email, userName))
        } else {
            openUriEvent.postEvent(meetingUrl)
        }
    }

    /**
     * Emits true only for a NOT_AUTHORIZED error, and null for any other error or for no error.
     */
    val notAuthorizedState = CombinedLiveData(arrayOf(
        interactor.errorLiveData,
        meetingInteractor.meetingError
    )) { meetingError ->
        meetingError?.takeIf { it.type == MeetingError.MeetingErrorType.NOT_AUTHORIZED }?.let { true }
    }

    val errorMessageState = CombinedLiveData(arrayOf(interactor.errorLiveData, meetingInteractor.meetingError)) { meetingError ->
        conferenceDataMapper.joinErrorDialog(meetingError)
    }

    val errorTypeState = CombinedLiveData(arrayOf(interactor.errorLiveData, meetingInteractor.meetingError)) { meetingError ->
        conferenceDataMapper.noInternetMessage(meetingError)
    }

    val isLoading: MutableLiveData<Boolean> = MutableLiveData(false)

    val openUriEvent = MutableLiveData<Event<Uri>>()

    val messageEvent = MutableLiveData<Event<String>>()

    val startMeetingEvent = MutableLiveData<Event<StartMeetingData>>()

    init {
        viewModelScope.launch {
            val userInfo = interactor.loadUserInfo()
            // A missing user or email becomes an empty string, so the analytics calls still run.
            // The result of matching it against the company-email pattern goes to
            // setIntermediaUser, and the identity is reset before identify.
            userInfo?.email.orEmpty().run {
                Analytics.setIntermediaUser(MeetingPatterns.companyEmailPattern().matcher(this).matches())
                Analytics.resetIdentity()
                Analytics.identify(this)
                Analytics.setEmailProperty(this)
            }
        }
    }

    /**
     * The old-app dialog ("MCU_MEETING") opens the webinar app when it is installed, else its store
     * page; nothing happens without an activity.
     */
    fun onDialogResult(dialogId: String, activity: Activity?) {
        if (dialogId == "MCU_MEETING" && activity != null) {
            val launchIntent = activity.packageManager.getLaunchIntentForPackage("com.necam.mobilewebinars")
            if (launchIntent != null) {
                activity.startActivitySafely(launchIntent)
            } else {
                activity.openPlayStore("com.necam.mobilewebinars")
            }
        }
    }

    /** Logs the user out, then hands the logout destination to the fragment's navigation. */
    fun logout() {
        viewModelScope.launch {
            settingsInteractor.logout()
            messageResId.postValue(R.id.action_global_logout)
        }
    }

    fun startMeeting(meetingIdentifier: String?, email: String?, userName: String?) {
        // Refuses rather than queues: a second request while the earlier start coroutine is still
        // running is only logged.
        if (job != null && job!!.isActive) {
            logger.warn("onStartMeetingClick: Refused to start. Start job is already active.")
            return
        }

        job = viewModelScope.launch {
            // Only an explicit isSfuUser of false shows the old-app dialog. Null user info or a
            // null flag gives null from the safe call, which is not true, so the start continues.
            if (meetingState.value?.isSfuUser?.not() == true) {
                errorMessageState.postEvent(conferenceDataMapper.startOldAppDialog())
                return@launch
            }

            if (meetingIdentifier != null) {
                // Missing deep-link values fall back to the stored name and email. If either is
                // still null or empty, the start ends silently with no event.
                val tmpUserName = userName ?: interactor.userName
                val tmpEmail = email ?: interactor.savedEmail

                if (tmpUserName.isNullOrEmpty() || tmpEmail.isNullOrEmpty()) {
                    return@launch
                }

                // An empty code saves nothing and posts nothing, even though the name and email
                // were resolved.
                if (meetingIdentifier.isNotEmpty()) {
                    interactor.saveName(tmpUserName)
                    interactor.saveEmail(tmpEmail)
                    interactor.saveMeetingCode(meetingIdentifier)
                    meetingDetailsEvent.postEvent(MeetingJoinData(meetingIdentifier, tmpUserName, tmpEmail))
                }
            } else {
                // With no code, stored join data is reused and its fields are saved back before
                // posting. If no data is stored, the start ends without an event.
                val joinData = interactor.getMeetingJoinData() ?: return@launch
                interactor.saveName(joinData.userName)
                interactor.saveEmail(joinData.email)
                interactor.saveMeetingCode(joinData.meetingIdentifier)
                meetingDetailsEvent.postEvent(joinData)
            }
        }
    }
}
