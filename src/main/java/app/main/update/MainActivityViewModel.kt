/*
 * Holds the main screen's UI state around a bound conference service, the in-app update check and
 * incoming deep links. Most meeting streams are switchMaps on the `service` LiveData, so binding
 * or unbinding a `ConferenceServiceBinder` swaps every derived source at once. Deep links become
 * `NavigationData` events in `navigationEvents`, but the screen only receives them through
 * `confirmedNavigation` once `confirmationState` is true. That happens at start when HD is
 * enabled, or after a `RESULT_OK` reaches `handleActivityResult`. Update checks run
 * asynchronously, and their outcome returns through `onAppUpdateResult`.
 */
package app.main.update

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import analytics.Analytics
import androidx.activity.result.ActivityResult
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dialog.MeetingJoinData
import app.domain.meeting.SettingsInteractor
import app.feedback.domain.CallRatingData
import app.logging.LogManager
import app.meeting.dialogs.ActivityDataMapper
import app.meeting.model2.ConnectionState
import app.util.event.Event
import app.util.event.isTrue
import app.util.event.postEvent
import app.util.event.switchMap2
import binding.MeetingJoinBinding
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.necam.mobilemeetings.R
import conference.ConferenceServiceBinder
import meetingstate.EncryptionStatus as MeetingEncryption
import kotlinx.coroutines.launch
import app.util.event.map2 as mapValue
import navigation.NavigationData
import net.evvotec.anymeeting.ui.service.conference.ServiceConnectionObserver
import java.util.Locale

class MainActivityViewModel(
    private val settingsInteractor: SettingsInteractor,
    mapper: ActivityDataMapper
) : ViewModel() {

    internal val logger = LogManager.createLogger("MainActivityViewModel", "UI")

    /**
     * Used both to build join data and to classify and unpack deep-link URIs.
     */
    private val uriMapper = mapper

    val serviceConnectionObserver = ServiceConnectionObserver()

    /**
     * Null while no service is bound; every stream built on it via switchMap follows whichever
     * binder is set last.
     */
    val service = MutableLiveData<ConferenceServiceBinder?>()
    val loadingState = MutableLiveData(false)
    val actionState: MutableLiveData<Event<CallRatingData>>

    val connectingState: LiveData<Boolean>
    val meetingActive: LiveData<Boolean>
    val meetingActiveReady: LiveData<Boolean>
    val meetingConnecting: LiveData<Boolean>
    val meetingConnected: LiveData<Boolean>

    init {
        // When the binder is null, switchMap has no source, so this keeps the last state it held.
        val meetingState: LiveData<ConnectionState> = Transformations.switchMap(service) {
            it?.getConnectionStateLive()
        }
        @Suppress("UNCHECKED_CAST")
        actionState = Transformations.switchMap(service) {
            localizedMeetingLiveData(it)
        } as MutableLiveData<Event<CallRatingData>>
        connectingState = Transformations.map(meetingState) {
            it == ConnectionState.CONNECTING
        }
        // `activeStates` includes ERROR, so a meeting in error still counts as active.
        meetingActive = Transformations.map(meetingState) {
            it in activeStates
        }
        meetingActiveReady = Transformations.map(meetingState) {
            it in activeStates
        }
        // read as "meeting finished" (MainActivity pops the meeting screen): the meeting closed
        // (it stays CLOSED until the next join, so a screen back from the background sees it too);
        // IDLE is also passed while joining
        meetingConnecting = Transformations.map(meetingState) {
            it == ConnectionState.CLOSED
        }
        // Repeated equal states are dropped before mapping; for example CONNECTED, CONNECTED,
        // CLOSED emits true once, then false.
        meetingConnected = Transformations.map(Transformations.distinctUntilChanged(meetingState)) {
            it == ConnectionState.CONNECTED
        }
    }

    val meetingPermission: LiveData<Boolean> = Transformations.switchMap(service) {
        // The fallback LiveData holding false makes the value drop to false on unbind instead of
        // keeping the old binder's last value.
        it?.getConnectedLive() ?: MutableLiveData(false)
    }
    val meetingEncryption = MeetingEncryption(
        Transformations.switchMap(service) {
            it?.getRalvoTorLive()
        },
        Transformations.switchMap(service) {
            it?.getMeetingFlagsLive()
        }
    )
    val meetingSupported: LiveData<Boolean> = Transformations.switchMap(service) { service ->
        service?.getConnectedLive() ?: MutableLiveData(false)
    }
    val encryptionEnabled: LiveData<Boolean> = service.switchMap2 { binder ->
        binder?.getRalvoTorLive()?.mapValue { it == true } ?: MutableLiveData(false)
    }
    /**
     * Set by a cancelled update flow for request code 108, or by result code 222 in
     * `handleActivityResult`.
     */
    val restartRequired = MutableLiveData(false)
    val navigateToLogin = MutableLiveData<Event<Boolean>>()
    private val navigationEvents = MutableLiveData<Event<NavigationData>>()
    /**
     * Starts from the HD setting; only `handleActivityResult` later switches it to true.
     */
    private val confirmationState = MutableLiveData(settingsInteractor.isHdEnabled())
    /**
     * While unconfirmed, observers see an empty LiveData, but events keep accumulating in
     * `navigationEvents`. Once this flips to true, switchMap attaches that LiveData and its latest
     * pending event is delivered, so a deep link posted early is not lost.
     */
    val confirmedNavigation: LiveData<Event<NavigationData>> = confirmationState.switchMap2 { confirmed ->
        if (confirmed) {
            navigationEvents
        } else {
            MutableLiveData()
        }
    }

    val uriPathEvents = MutableLiveData<Event<String>>()
    val deepLinkMessage = MutableLiveData<Event<String>>()
    val toastResource = MutableLiveData<Event<Int>>()

    fun onAppUpdateResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.log("App Update attempt result: $requestCode $resultCode $data")
        // Only request code 108 with a cancel result asks for a restart; every other combination
        // is just logged.
        if (requestCode == 108) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // `postValue` can be called from any thread; observers see it on the main thread
                // later.
                restartRequired.postValue(true)
            }
        }
    }

    fun handleActivityResult(result: ActivityResult?) {
        // A null result fails both comparisons, so nothing changes.
        if (result?.resultCode == 222) {
            restartRequired.postValue(true)
        } else if (result?.resultCode == Activity.RESULT_OK) {
            settingsInteractor.setAudioEnabled(true)
            confirmationState.postValue(true)
        }
    }

    fun logOrientationChange(orientation: Int) {
        // Any orientation other than portrait, including undefined, is logged as landscape.
        val event = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            "Mobile App - Meeting - Rotate to Portrait"
        } else {
            "Mobile App - Meeting - Rotate to Landscape"
        }
        Analytics.logEvent(event) { with(Analytics) { putVideoFeedsCount() } }
    }

    fun requestNavigateToLogin() {
        if (!settingsInteractor.isHdEnabled()) {
            // Posts the current login state, and only when HD is disabled.
            navigateToLogin.postEvent(settingsInteractor.isLoggedIn())
        }
    }

    fun setMeetingFlag(value: Boolean) {
        // Does nothing while no service is bound.
        service.value?.endMeeting(value)
    }

    fun joinMeeting(meetingJoinData: MeetingJoinData) {
        val joinData = uriMapper.toMeetingJoinData(meetingJoinData)
        // The join data is mapped before the binder call is handed to `MeetingJoinBinding` with
        // the `service` LiveData.
        MeetingJoinBinding(service) { it.joinMeeting(joinData) }
    }

    fun checkForAppUpdate(activity: Activity, requestCodeUpdate: Int) {
        // A manager is created for each check; the success and failure listeners run later, after
        // this method returns.
        val appUpdateManager = AppUpdateManagerFactory.create(activity)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener {
            handleUpdateInfo(requestCodeUpdate, appUpdateManager, activity, it)
        }.addOnFailureListener {
            onUpdateCheckFailed(it)
        }
    }

    private fun onUpdateCheckFailed(it: Exception?) {
        logger.log("App Update check failed", it)
    }

    private fun handleUpdateInfo(
        requestCodeUpdate: Int,
        appUpdateManager: AppUpdateManager,
        currentActivity: Activity,
        appUpdateInfo: AppUpdateInfo
    ) {
        logger.log("App Update check: $appUpdateInfo, retry=$requestCodeUpdate")
        // Launched in `viewModelScope` because the session check suspends; the launch is cancelled
        // if the ViewModel is cleared.
        viewModelScope.launch {
            if (checkFlexibleUpdateAllowed(appUpdateInfo)) {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    currentActivity,
                    requestCodeUpdate
                )
            }
        }
    }

    /**
     * True only when an update is available, the IMMEDIATE type is allowed and a session is
     * active; an available update with no active session gives false.
     */
    internal suspend fun checkFlexibleUpdateAllowed(appUpdateInfo: AppUpdateInfo): Boolean {
        return if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
        ) {
            settingsInteractor.isSessionActive()
        } else {
            false
        }
    }

    fun handleDeepLink(uri: Uri?, isDeepLinked: Boolean = false) {
        // Links are dropped entirely while `meetingActiveReady` reads true.
        if (uri != null && meetingActiveReady.isTrue().not()) {
            // The first matching branch wins. An account URI while logged in goes to main content;
            // when logged out it falls past that branch to the login flow.
            when {
                uriMapper.isJoinUri(uri) -> {
                    val data = Bundle().apply {
                        uriMapper.putUriParams(this, uri)
                        uriMapper.putMeetingParams(this, uri)
                        uriMapper.putAutoJoin(this, isDeepLinked)
                    }
                    navigationEvents.postEvent(NavigationData(R.id.joinFlow, data))
                }
                uriMapper.isAccountUri(uri) && settingsInteractor.isLoggedIn() -> {
                    val data = Bundle().apply {
                        uriMapper.putUriParams(this, uri)
                        uriMapper.putUserParams(this, uri)
                    }
                    navigationEvents.postEvent(NavigationData(R.id.mainContentFragment, data))
                }
                uriMapper.isAccountUri(uri) -> {
                    val data = Bundle().apply {
                        uriMapper.putUriParams(this, uri)
                        uriMapper.putAutoJoin(this, isDeepLinked)
                    }
                    navigationEvents.postEvent(NavigationData(R.id.loginFlow, data))
                }
                // When logged out, "/m/calendar_connect" has two path segments, so it skips the
                // single-segment branch and ends at the error-message or raw-path branches.
                uri.path == "/m/calendar_connect" && settingsInteractor.isLoggedIn() -> {
                    val data = Bundle().apply {
                        uriMapper.putCalendarParams(this, uri)
                    }
                    navigationEvents.postEvent(NavigationData(R.id.mainContentFragment, data))
                }
                // A path such as "/abc" has one segment and opens the join flow unless the mapper
                // marks it reserved.
                uri.pathSegments?.size == 1 && uriMapper.isReservedPath(uri).not() -> {
                    val data = Bundle().apply {
                        uriMapper.putMeetingParams(this, uri)
                        uriMapper.putAutoJoin(this, isDeepLinked)
                    }
                    navigationEvents.postEvent(NavigationData(R.id.joinFlow, data))
                }
                // The message is looked up twice, once to choose the branch and again to post it.
                uriMapper.getErrorMessage(uri) != null -> {
                    uriMapper.getErrorMessage(uri)?.let { deepLinkMessage.postEvent(it) }
                }
                else -> {
                    // Any unmatched link is passed on as its full string.
                    uriPathEvents.postEvent(uri.toString())
                }
            }
        }
    }

    private fun localizedMeetingLiveData(service: ConferenceServiceBinder?): LiveData<Event<CallRatingData>> {
        // The language check ignores case, so "en" passes, while "de" gets an empty LiveData that
        // never emits.
        return if (service != null && Locale.getDefault().language.startsWith("en", true)) {
            service.getMeetingEventsLive()
        } else {
            MutableLiveData()
        }
    }


    companion object {

        /**
         * States counted as active by `meetingActive` and `meetingActiveReady`.
         */
        private val activeStates = arrayOf(
            ConnectionState.CONNECTING,
            ConnectionState.CONNECTED,
            ConnectionState.ERROR
        )
    }
}
