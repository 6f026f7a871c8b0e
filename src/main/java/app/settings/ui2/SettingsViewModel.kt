/*
 * Holds the settings screen's state and events, mostly derived from the profile's user info and
 * from two error streams. Profile fields reach the screen through selector objects and mapper
 * functions. Both error sources are merged into a sign-in-required flag and an error message. User
 * actions such as sharing, copying and connecting a calendar publish values wrapped in Event.
 * Calendar connection runs in viewModelScope and posts its resulting status into calendarLiveData,
 * which feeds calendarState, while two tap counters drive a hidden debug toggle and a
 * version-label gesture.
 */
package app.settings.ui2

import analytics.Analytics
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.UserInfo
import app.dialog.AlertMessage
import app.domain.calendar.UserCalendarStatus
import app.domain.meeting.MeetingInteractor
import app.domain.meeting.ProfileInteractor
import app.domain.meeting.SettingsInteractor
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.dialogs.UiCalendarDataMapper
import app.meeting.error.MeetingError
import app.meeting.error.MeetingErrorException
import app.ui.viewmodel.CalendarTitleLiveData
import app.ui.viewmodel.CombinedEnabledLiveData
import app.util.event.Event
import app.util.event.map2
import app.util.event.postEvent
import app.util.event.setEvent
import app.util.event.toEvent
import meetingstate.CombinedLiveData
import com.necam.mobilemeetings.R
import kotlinx.coroutines.launch
import net.evvotec.anymeeting.BuildConfig

/**
 * View model for the settings screen.
 */
class SettingsViewModel(
    meetingInteractor: MeetingInteractor,
    internal val settingsInteractor: SettingsInteractor,
    internal val profileInteractor: ProfileInteractor,
    internal val conferenceDataMapper: MeetingDialogMapper,
    private val uiCalendarDataMapper: UiCalendarDataMapper
) : ViewModel() {

    /**
     * Never reset, so debug mode flips on taps 7, 14, 21 and so on.
     */
    private var tapCount: Int = 0
    /**
     * Kept apart from tapCount and cleared only by resetCount.
     */
    private var versionTapCount: Int = 0
    /**
     * Written only by connectCalendar; its calendarProvider decides whether connectCalendar shows
     * a dialog or starts a connection.
     */
    internal val calendarLiveData = MutableLiveData<UserCalendarStatus>()
    private val profile: LiveData<UserInfo?> = profileInteractor.userInfoLiveData

    val count = MutableLiveData<Int>()
    val toastEvent = MutableLiveData<Event<Int>>()

    /**
     * Read once at construction; nothing shown here updates it afterwards.
     */
    val settingEnabled = MutableLiveData(settingsInteractor.isLoggedIn())
    val helpPageAvailable = MutableLiveData(BuildConfig.HELP_PAGE != null)
    /**
     * By the selectors below, titleText carries imageURL, subtitleText carries name and
     * accountEmail carries meetingUrl; each selector returns null for a null profile.
     */
    val titleText = profile.map2(ProfileTitleSelector)
    val subtitleText = profile.map2(ProfileSubtitleSelector)
    val accountEmail = profile.map2(ProfileEmailSelector)
    val calendarStatusText = profile.map2(conferenceDataMapper::phoneInfoText)
    val calendarAccountText = profile.map2(conferenceDataMapper::dialInString)
    val copyMeetingInfoEvent = MutableLiveData<Event<String>>()
    val shareMeetingInfoEvent = MutableLiveData<Event<String>>()
    val calendarUrlEvent = MutableLiveData<Event<String>>()

    val calendarSettings = CombinedEnabledLiveData(data = null, userInfo = profile, flags = 0)
    val loading = MutableLiveData(false)
    val calendarConnecting = MutableLiveData(false)
    val calendarState = CalendarTitleLiveData(uiCalendarDataMapper, calendarLiveData)

    /**
     * A NOT_AUTHORIZED error from either source maps to true; every other error type maps to null.
     */
    val signInRequired = CombinedLiveData<Boolean>(arrayOf(
        profileInteractor.errorLiveData,
        meetingInteractor.meetingError)) {
        when (it.type) {
            MeetingError.MeetingErrorType.NOT_AUTHORIZED -> true
            else -> null
        }
    }

    /**
     * Either source's error is turned into text by noInternetMessage.
     */
    val errorMessage = CombinedLiveData<String>(arrayOf(
        profileInteractor.errorLiveData,
        meetingInteractor.meetingError)) {
        conferenceDataMapper.noInternetMessage(it)
    }

    val navigationEvent = MutableLiveData<Event<AlertMessage>>()

    fun shareMeetingInfo() {
        // Share and copy build the same link from the current profile value, which may still be
        // null.
        shareMeetingInfoEvent.setEvent(conferenceDataMapper.shareLink(profile.value))
    }

    fun copyMeetingInfo() {
        copyMeetingInfoEvent.setEvent(conferenceDataMapper.shareLink(profile.value))
    }

    fun connectCalendar() {
        val calendarState = calendarLiveData.value
        // With a provider already set, only a dialog is emitted; no analytics or network work
        // happens.
        if (calendarState?.calendarProvider != null) {
            navigationEvent.postEvent(uiCalendarDataMapper.connectCalendarDialog())
        } else {
            Analytics.logEvent("Mobile App - Settings - Tap Connect Calendar")
            viewModelScope.launch {
                // Set before the work and cleared after the try/catch, so it also clears after a
                // MeetingErrorException.
                calendarConnecting.postValue(true)
                try {
                    if (profileInteractor.isImpersonateAccountExist()) {
                        // A null userSubtitle skips the connection with no event at all.
                        profileInteractor.userSubtitle?.let {
                            val state = profileInteractor.connectImpersonateAccount(it)
                            // Posted even when null; the toast fires only if the returned state
                            // has a provider.
                            calendarLiveData.postValue(state)
                            state?.calendarProvider?.let {
                                toastEvent.postValue(R.string.toast_calendar_connected.toEvent())
                            }
                        }
                    } else {
                        // Without an impersonate account, the sign-up URL is handed to the screen;
                        // a null URL emits nothing.
                        profileInteractor.getCalendarSignUpUrl()?.let {
                            calendarUrlEvent.postValue(it.toEvent())
                        }
                    }
                } catch (exception: MeetingErrorException) {
                    // Every MeetingErrorException becomes the same generic error dialog.
                    navigationEvent.postEvent(conferenceDataMapper.unknownErrorDialog())
                }
                calendarConnecting.postValue(false)
            }
        }
    }

    fun onDebugTapped() {
        tapCount++
        if (tapCount % 7 == 0) {
            // Debug mode is flipped, and the toast reports its new state.
            toastEvent.value = Event(
                if (settingsInteractor.toggleDebugMode()) {
                    R.string.toast_debug_enabled
                } else {
                    R.string.toast_debug_disabled
                }
            )
        }
    }

    /** Counts a tap on the version label; true from the seventh tap since the last reset. */
    fun checkCount(): Boolean = ++versionTapCount >= 7

    /**
     * After a reset, checkCount needs seven new taps before returning true again.
     */
    fun resetCount() {
        versionTapCount = 0
    }

    fun logSendFeedbackOpenEvent() {
        Analytics.logEvent("Mobile App - Settings - Tap Send Feedback")
    }

    /**
     * Used as map2 selectors; each one picks a single UserInfo field.
     */
    private object ProfileTitleSelector : (UserInfo?) -> String? {
        override fun invoke(info: UserInfo?) = info?.imageURL
    }

    private object ProfileSubtitleSelector : (UserInfo?) -> String? {
        override fun invoke(info: UserInfo?) = info?.name
    }

    private object ProfileEmailSelector : (UserInfo?) -> String? {
        override fun invoke(info: UserInfo?) = info?.meetingUrl
    }
}
