/*
 * Holds the state of a calendar screen and turns user taps into one-shot events that the UI
 * consumes, such as join URLs, dialogs, messages and a sign-up URL. Raw meeting-code input, user
 * info and calendar status feed derived LiveData such as the meeting list, connected state and
 * start availability. reloadData refreshes status, user info and scheduled meetings in its own
 * job. The join and start actions run through launchJob, which lets only one of them run at a
 * time. Sign-up and calendar connection report progress through isProcessing.
 */
package calendar.ui.viewmodel

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import app.calendar4.Analytics
import app.calendar4.CalendarConfigurator
import app.calendar.CalendarDialogs
import app.calendar2.UserCalendarStatus
import app.event.map
import app.util.event.Event
import app.util.event.postEvent
import app.meeting.ExternalMeetingType
import app.meeting3.AlertMessage
import app.meeting3.ScheduledMeetingData
import calendar.livedata.AuthorizationLiveData
import calendar.livedata.CombinedLiveData
import app.meeting.code.MeetingCodeLiveData
import calendar.livedata.MeetingListLiveData
import calendar.profile.CalendarInteractor
import calendar.signup.CalendarSignUpParams
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import meeting.error.MeetingError
import meeting.error.MeetingException
import user.UserInfo

/**
 * conferenceDataMapper supplies every join or start URL, user-facing message and dialog that this
 * class posts.
 */
class CalendarFragmentViewModel(internal val conferenceDataMapper: CalendarDialogs,
                                private val interactor: CalendarInteractor) : ViewModel() {

    /**
     * Written only by setMeetingCode and read by both meetingCode and meetingList, so a single
     * post reaches both.
     */
    private val meetingCodeInput = MutableLiveData<String>()
    internal val meetingCode: MeetingCodeLiveData = MeetingCodeLiveData(interactor.getMeetingCode, meetingCodeInput)
    private val calendarStatus = MutableLiveData<UserCalendarStatus>()
    internal val userInfo = MutableLiveData<UserInfo>()
    val meetingList: MeetingListLiveData = MeetingListLiveData(conferenceDataMapper, meetingCode, meetingCodeInput, userInfo)
    /**
     * The lambda yields true only for NOT_AUTHORIZED and null for every other error type.
     */
    val authorizationError: AuthorizationLiveData<Boolean> = AuthorizationLiveData(arrayOf(interactor.getState)) {
        when (type) {
            MeetingError.ErrorType.NOT_AUTHORIZED -> true
            else -> null
        }
    }

    /**
     * Compares without regard to case, so "connected" gives true and "Disconnected" gives false; a
     * null status or sync field gives false.
     */
    val connectedState: LiveData<Boolean> = calendarStatus.map { it?.externalAccountSyncStatus?.equals("Connected", true) ?: false }
    val canStartMeeting: LiveData<Boolean> = CombinedLiveData(userInfo, calendarStatus)
    val isRefreshing = MutableLiveData<Boolean>(false)
    val hasError = MutableLiveData<Boolean>(false)

    val startMeetingEvent = MutableLiveData<Event<AlertMessage>>()
    val errorMessage = MutableLiveData<Event<String>>()
    val joinMeetingEvent = MutableLiveData<Event<String>>()
    val signUpUrlEvent = MutableLiveData<Event<String>>()

    val pendingEvent = MutableLiveData<Event<String>>()

    val impersonatedAccount = userInfo.distinctUntilChanged().map {
        it?.guid
    }

    /**
     * Shared by the join and start taps so that they cannot overlap.
     */
    private var activeJob: Job? = null

    /**
     * A call made while another job is active is logged and dropped, not queued, so a double tap
     * starts only one action.
     */
    private fun launchJob(block: suspend CoroutineScope.() -> Unit) {
        if (activeJob?.isActive == true) {
            CalendarConfigurator.log("Start job failed: already active.")
        } else {
            activeJob = viewModelScope.launch(block = block)
        }
    }

    /**
     * Kept apart from activeJob so a running refresh does not block taps; onStartMeeting waits on
     * it instead.
     */
    private var reloadJob: Job? = null

    fun onJoinMeeting() {
        Analytics.trackEvent("Mobile App - Calendar - Tap Join meeting")

        launchJob {
            // meetingCode.value may be null here and is passed through as is.
            joinMeetingEvent.postEvent(conferenceDataMapper.buildJoinUrl(meetingCode.value, userInfo.value?.name, userInfo.value?.email, null))
        }
    }

    fun onJoinScheduledMeeting(data: ScheduledMeetingData) {

        Analytics.trackEvent("Mobile App - Calendar - Tap Join scheduled meeting")

        launchJob {
            joinScheduledMeeting(this@CalendarFragmentViewModel, data)
        }
    }

    fun setMeetingCode(meetingCode: String) {
        meetingCodeInput.postValue(meetingCode)
    }

    fun onStartMeeting() {
        // A typed code counts as a join; no code counts as a new meeting.
        if (meetingCode.value != null) {
            Analytics.trackEvent("Mobile App - Calendar - Tap Join meeting")
        } else {
            Analytics.trackEvent("Mobile App - Calendar - Tap New meeting")
        }

        launchJob {
            try {
                // Waiting here lets the soon-meeting check below see the list from the latest
                // fetch.
                reloadJob?.join()
            } catch (e: CancellationException) {
                // A cancelled reload does not stop the meeting start
            }
            if (meetingCode.value == null) {
                // Takes the first match in list order. With now at 0, a start time of 600,000 ms
                // is 10 minutes away and matches; 900,000 ms is exactly 15 minutes and does not,
                // since the test is strict; a meeting that has already started is excluded.
                val meetingSoon = meetingList.value?.firstOrNull { meeting -> meeting.externalMeetingType == ExternalMeetingType.BLUE_MEET && meeting.isOrganizer && meeting.startTime > System.currentTimeMillis() && meeting.startTime - System.currentTimeMillis() < 15 * 60 * 1000 }
                if (meetingSoon != null) {
                    // No URL is posted on this branch; in this class only onDialogAction for
                    // DIALOG_ANOTHER_MEETING_SOON then calls updateJoinUrl.
                    startMeetingEvent.postEvent(conferenceDataMapper.meetingSoonDialog())
                } else {
                    updateJoinUrl()
                }
            } else {
                updateJoinUrl()
            }
        }
    }

    fun onStartScheduledMeeting(data: ScheduledMeetingData) {

        if (data.isStarted) {
            Analytics.trackEvent("Mobile App - Calendar - Tap Join scheduled meeting")
        } else {
            Analytics.trackEvent("Mobile App - Calendar - Tap Start scheduled meeting")
        }

        launchJob {
            startScheduledMeeting(this@CalendarFragmentViewModel, data)
        }
    }

    fun reloadData() {
        // Overlapping calls collapse into the running reload.
        if (reloadJob?.isActive == true) {
            return
        }
        CalendarConfigurator.log("start reload data job")

        reloadJob = viewModelScope.launch {
            // Both child launches run beside the meeting fetch, and reloadJob completes only after
            // they finish, so a join on it waits for all three.
            launch {
                calendarStatus.postValue(interactor.getUserCalendarStatus())
            }
            launch {
                // User info is fetched only while it is unset; on failure it stays null, so the
                // next reload tries again.
                if (userInfo.value == null) {
                    try {
                        userInfo.postValue(interactor.getUserInfo())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            isRefreshing.postValue(true)

            interactor.checkActiveMeeting()

            try {
                val meetings = interactor.getScheduledMeetings()
                // Results go straight into meetingList, which the start check in onStartMeeting
                // reads.
                meetingList.setMeetings(meetings)
                hasError.postValue(false)
            } catch (e: MeetingException) {
                errorMessage.postEvent(conferenceDataMapper.getErrorMessage(e.meetingError))
                // hasError stays true after a failed fetch and is cleared only by a later
                // successful one.
                hasError.postValue(true)
            }

            // Reached after success and after a MeetingException alike.
            isRefreshing.postValue(false)
        }
    }

    private var signUpJob: Job? = null
    /**
     * Shared by confirmCalendarSignUp and connectCalendar.
     */
    val isProcessing = MutableLiveData<Boolean>(false)

    fun confirmCalendarSignUp(uri: Uri?) {
        if (signUpJob?.isActive == true) {
            return
        }
        isProcessing.postValue(true)
        signUpJob = viewModelScope.launch {
            try {
                if (uri != null) {
                    val state = uri.getQueryParameter("state")
                    // The code is read only when state is present. For "?state=a&code=b" params
                    // become (a, b); for "?code=b" there are no params, the confirm call is
                    // skipped, and the status check still runs.
                    val code = if (state != null) uri.getQueryParameter("code") else null
                    val params: CalendarSignUpParams? = if (state != null && code != null) CalendarSignUpParams(state, code) else null
                    if (params != null) {
                        interactor.confirmCalendarSignUp(params)
                    }
                }
                val status = interactor.getUserCalendarStatus()
                if (status?.calendarProvider != null) {
                    // reloadData starts its own job and is not awaited, so the message is posted
                    // before the refresh ends.
                    reloadData()
                    errorMessage.postEvent(conferenceDataMapper.getCalendarConnectedMessage())
                } else {
                    errorMessage.postEvent(conferenceDataMapper.getUnknownErrorMessage())
                }
            } catch (e: MeetingException) {
                errorMessage.postEvent(conferenceDataMapper.getUnknownErrorMessage())
            }
            isProcessing.postValue(false)
        }
    }

    fun connectCalendar() {
        viewModelScope.launch {
            isProcessing.postValue(true)
            try {
                // With an impersonate account, the guid from impersonatedAccount is used; if that
                // value is null, nothing is sent. Without one, the sign-up URL is posted for the
                // UI.
                if (interactor.isImpersonateAccountExist()) {
                    impersonatedAccount.value?.let {
                        val status = interactor.connectImpersonateAccount(it)
                        if (status != null) {
                            calendarStatus.postValue(status)
                            if (status.calendarProvider != null) {
                                errorMessage.postEvent(conferenceDataMapper.getCalendarConnectedMessage())
                            }
                        }
                    }
                } else {
                    val signUpUrl = interactor.getCalendarSignUpUrl()
                    if (signUpUrl != null) {
                        signUpUrlEvent.postEvent(signUpUrl)
                    }
                }
            } catch (e: MeetingException) {
                // Errors on this path appear as a dialog on startMeetingEvent rather than as text
                // on errorMessage.
                startMeetingEvent.postEvent(conferenceDataMapper.unknownErrorDialog())
            }
            isProcessing.postValue(false)
        }
        // Runs right after launch returns, before the coroutine's work is done.
        Analytics.trackEvent("Mobile App - Calendar - Tap Connect Calendar")
    }

    internal suspend fun doStartScheduledMeeting(meeting: ScheduledMeetingData) {
        val username = userInfo.value?.name
        val userId = userInfo.value?.guid

        // If user info is missing, a phone-call meeting falls through to the URL branch.
        if (meeting.isPhoneCall && userInfo.value != null) {
            // The free number wins over the toll number. For numberFree null, numberToll "1000"
            // and presenterPIN " 42 ", the string is "1000,,42#".
            pendingEvent.postEvent("${(userInfo.value?.numberFree ?: userInfo.value?.numberToll).orEmpty()},,${userInfo.value?.presenterPIN?.trim().orEmpty()}#")
        } else {
            var code: String? = meeting.meetingCode
            val shortcut = meeting.shortcut
            // A new meeting is created only when there is a shortcut but no code. On failure the
            // code stays empty, so no URL follows.
            if (!shortcut.isNullOrEmpty() && code.isNullOrEmpty()) {
                try {
                    code = interactor.createNewMeetingWithParamsCode(conferenceDataMapper.toCalendarEvent(meeting))
                } catch (e: MeetingException) {
                    errorMessage.postEvent(conferenceDataMapper.getErrorMessage(e.meetingError))
                }
            }
            // Name, guid and code are all required; if any is empty, nothing is posted.
            if (!username.isNullOrEmpty() && !userId.isNullOrEmpty() && !code.isNullOrEmpty()) {
                joinMeetingEvent.postEvent(conferenceDataMapper.buildStartUrl(meetingCode = code, name = username, email = userInfo.value?.email))
            }
        }
    }

    private fun updateJoinUrl() {
        joinMeetingEvent.postEvent(conferenceDataMapper.buildJoinUrl(meetingCode.value, userInfo.value?.name, userInfo.value?.email, null))
    }

    fun onDialogAction(dialogId: String, data: Bundle) {
        // Any other dialog id is ignored.
        when (dialogId) {
            "DIALOG_ANOTHER_MEETING_SOON" -> {
                updateJoinUrl()
            }
            "DIALOG_ALREADY_HOSTING" -> {
                viewModelScope.launch {
                    // Ends the meeting named by the current code. The scheduled meeting starts
                    // only if that succeeds and the bundle holds a ScheduledMeetingData under
                    // "meeting_data". This runs outside launchJob.
                    val stopped = interactor.endMeeting(meetingCode.value)
                    if (stopped) {
                        val meeting = data.getSerializable("meeting_data") as? ScheduledMeetingData ?: return@launch
                        doStartScheduledMeeting(meeting)
                    }
                }
            }
        }
    }
}
