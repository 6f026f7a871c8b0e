/*
 * Builds the app's view models by hand, giving each one the shared interactors, mappers and other
 * objects this factory holds. The constructor has the app's DaggerApplicationComponent fill the
 * @Inject fields. After that, create tests the requested class against a fixed chain of branches
 * and calls the matching constructor with only the dependencies that class takes. A class that no
 * branch matches goes to NewInstanceFactory. One factory instance hands the same field objects to
 * every view model it creates.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.di2.AppComponent
import app.di2.DaggerApplicationComponent
import app.domain.meeting.AttendeeInteractor
import app.domain.meeting.LoginInteractor
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.domain.meeting.ProfileInteractor
import app.domain.meeting.SettingsInteractor
import app.logout.IsLoggedInUseCase
import app.meeting.dialogs.ActivityDataMapper
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.dialogs.UiCalendarDataMapper
import app.meeting.dialogs.UiLoginDataMapper
import app.notification.NotificationMapper
import app.home.HomeContentViewModel
import app.home.HomeViewModel
import app.lobby.LobbyLockViewModel
import app.lobby.ui.LobbyViewModel
import app.meeting.notes.NotesViewModel
import app.meeting.screenshareout.ScreenShareOutViewModel
import app.meeting.video.VideoViewModel
import app.feedback.ui.SendFeedbackViewModel
import ralvotor.RalvoTorViewModel
import app.settings.ui2.SettingsViewModel
import settings.advanced.AdvancedSettingsViewModel
import bandwidth.settings.BandwidthSettingsViewModel
import e2e.EndToEndAttendeeViewModel
import e2ee.dialog.DisableEndToEndHostViewModel
import e2ee.dialog.E2eeViewModel
import join.ui.JoinMeetingViewModel
import meeting.chat.ChatViewModel
import meeting2.AttendeeNamesViewModel
import bralano.BralaNoViewModel
import app.settings.ui.RalvoTorViewModel as RalvoTorScreenViewModel
import net.evvotec.anymeeting.ui.features.login.LoginViewModel as SignInViewModel
import net.evvotec.anymeeting.ui.features.meeting.pager.PagerMeetingViewModel as MeetingPagerViewModel
import elrotro.ElroTroViewModel
import annotationtool.AnnotationViewModel
import screenshare.VideoViewModel as ScreenShareVideoViewModel
import signup.SignUpViewModel
import start.LoginStateViewModel
import ui.securitysettings.MeetingSecuritySettingsViewModel
import resources.ResourcesProvider
import attendeelist.ui.AttendeeViewModel
import toolbar.ToolbarViewModel as SessionViewModel
import org.webrtc.EglBase
import javax.inject.Inject

/**
 * Extending NewInstanceFactory supplies the fallback at the end of create, which builds a class
 * through its public no-argument constructor and fails for any class that has none.
 */
class AppViewModelFactory(appComponent: AppComponent) : ViewModelProvider.NewInstanceFactory() {

    @Inject
    lateinit var resourcesProvider: ResourcesProvider

    @Inject
    lateinit var meetingInteractor: MeetingInteractor

    @Inject
    lateinit var meetingConfigInteractor: MeetingConfigInteractor

    @Inject
    lateinit var attendeeInteractor: AttendeeInteractor

    @Inject
    lateinit var profileInteractor: ProfileInteractor

    @Inject
    lateinit var loginInteractor: LoginInteractor

    /**
     * settingsInteractor goes to six of the view models below: Home, Settings, both RalvoTor
     * classes, AdvancedSettings and BandwidthSettings.
     */
    @Inject
    lateinit var settingsInteractor: SettingsInteractor

    @Inject
    lateinit var isLoggedInUseCase: IsLoggedInUseCase

    @Inject
    lateinit var conferenceDataMapper: MeetingDialogMapper

    @Inject
    lateinit var activityDataMapper: ActivityDataMapper

    @Inject
    lateinit var uiLoginDataMapper: UiLoginDataMapper

    @Inject
    lateinit var uiCalendarDataMapper: UiCalendarDataMapper

    @Inject
    lateinit var notificationsMapper: NotificationMapper

    /**
     * One EglBase object is passed to VideoViewModel, the screen-share VideoViewModel and
     * ElroTroViewModel, so all three receive the same instance.
     */
    @Inject
    lateinit var eglBase: EglBase

    /**
     * The cast requires appComponent to be the generated DaggerApplicationComponent, and any other
     * AppComponent throws ClassCastException here. Injection runs in init, so it finishes before
     * any create call can read the fields.
     */
    init {
        (appComponent as DaggerApplicationComponent).injectMainActivity(this)
    }

    /**
     * isAssignableFrom is true when the branch's class equals modelClass or is a subtype of it,
     * and the first such branch wins. Order therefore matters for supertypes:
     * create(ViewModel::class.java) passes the very first test and returns a JoinMeetingViewModel.
     * Each as T cast is unchecked because of erasure, so the isAssignableFrom test just above it
     * is what keeps the returned object matched to the requested class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        if (modelClass.isAssignableFrom(JoinMeetingViewModel::class.java)) {
            return JoinMeetingViewModel(
                profileInteractor,
                meetingInteractor,
                activityDataMapper,
                conferenceDataMapper,
                resourcesProvider
            ) as T
        }

        if (modelClass.isAssignableFrom(VideoViewModel::class.java)) {
            return VideoViewModel(
                meetingInteractor,
                meetingConfigInteractor,
                conferenceDataMapper,
                eglBase
            ) as T
        }

        if (modelClass.isAssignableFrom(SignUpViewModel::class.java)) {
            // SignUpViewModel takes no dependencies and is built directly.
            return SignUpViewModel() as T
        }

        // SignInViewModel is an alias for the LoginViewModel in the login features package. It is
        // not the app.login LoginViewModel that SettingsViewModelFactory builds.
        if (modelClass.isAssignableFrom(SignInViewModel::class.java)) {
            return SignInViewModel(
                loginInteractor,
                uiLoginDataMapper,
                resourcesProvider
            ) as T
        }

        if (modelClass.isAssignableFrom(LoginStateViewModel::class.java)) {
            return LoginStateViewModel(isLoggedInUseCase) as T
        }

        if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
            return HomeViewModel(
                conferenceDataMapper,
                profileInteractor,
                settingsInteractor,
                meetingInteractor
            ) as T
        }

        // SettingsViewModel comes from the ui2 package, while RalvoTorViewModel comes from
        // ui. These are separate classes and have separate branches.
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            // SettingsViewModel is the only view model here that receives uiCalendarDataMapper.
            return SettingsViewModel(
                meetingInteractor,
                settingsInteractor,
                profileInteractor,
                conferenceDataMapper,
                uiCalendarDataMapper
            ) as T
        }

        // This RalvoTorViewModel is the class from the ralvotor package. The app.settings.ui class
        // with the same simple name is imported as RalvoTorScreenViewModel and is matched further
        // down.
        if (modelClass.isAssignableFrom(RalvoTorViewModel::class.java)) {
            return RalvoTorViewModel(
                settingsInteractor,
                conferenceDataMapper,
                meetingConfigInteractor,
                meetingInteractor
            ) as T
        }

        if (modelClass.isAssignableFrom(MeetingSecuritySettingsViewModel::class.java)) {
            return MeetingSecuritySettingsViewModel(meetingConfigInteractor) as T
        }

        if (modelClass.isAssignableFrom(BralaNoViewModel::class.java)) {
            return BralaNoViewModel(meetingInteractor, meetingConfigInteractor) as T
        }

        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            return ChatViewModel(meetingInteractor, conferenceDataMapper) as T
        }

        if (modelClass.isAssignableFrom(NotesViewModel::class.java)) {
            return NotesViewModel(meetingInteractor, meetingConfigInteractor) as T
        }

        if (modelClass.isAssignableFrom(AdvancedSettingsViewModel::class.java)) {
            return AdvancedSettingsViewModel(settingsInteractor) as T
        }

        if (modelClass.isAssignableFrom(RalvoTorScreenViewModel::class.java)) {
            return RalvoTorScreenViewModel(settingsInteractor, meetingInteractor) as T
        }

        if (modelClass.isAssignableFrom(BandwidthSettingsViewModel::class.java)) {
            return BandwidthSettingsViewModel(settingsInteractor, conferenceDataMapper) as T
        }

        if (modelClass.isAssignableFrom(SendFeedbackViewModel::class.java)) {
            return SendFeedbackViewModel(profileInteractor) as T
        }

        if (modelClass.isAssignableFrom(AttendeeViewModel::class.java)) {
            return AttendeeViewModel(
                resourcesProvider,
                attendeeInteractor,
                meetingInteractor,
                meetingConfigInteractor,
                conferenceDataMapper
            ) as T
        }
        // MeetingPagerViewModel is an import alias, and it is the only view model given
        // notificationsMapper.
        if (modelClass.isAssignableFrom(MeetingPagerViewModel::class.java)) {
            return MeetingPagerViewModel(
                resourcesProvider,
                meetingConfigInteractor,
                meetingInteractor,
                conferenceDataMapper,
                notificationsMapper
            ) as T
        }
        if (modelClass.isAssignableFrom(AnnotationViewModel::class.java)) {
            return AnnotationViewModel(meetingConfigInteractor, meetingInteractor) as T
        }
        // ScreenShareVideoViewModel aliases screenshare.VideoViewModel, which is a different class
        // from the app.meeting.video VideoViewModel matched above. Unlike that one, it is built
        // without meetingConfigInteractor.
        if (modelClass.isAssignableFrom(ScreenShareVideoViewModel::class.java)) {
            return ScreenShareVideoViewModel(
                meetingInteractor,
                conferenceDataMapper,
                eglBase
            ) as T
        }
        if (modelClass.isAssignableFrom(ScreenShareOutViewModel::class.java)) {
            return ScreenShareOutViewModel(meetingConfigInteractor) as T
        }
        if (modelClass.isAssignableFrom(ElroTroViewModel::class.java)) {
            return ElroTroViewModel(
                meetingInteractor,
                meetingConfigInteractor,
                conferenceDataMapper,
                eglBase
            ) as T
        }
        if (modelClass.isAssignableFrom(LobbyViewModel::class.java)) {
            return LobbyViewModel(meetingInteractor, conferenceDataMapper) as T
        }
        if (modelClass.isAssignableFrom(LobbyLockViewModel::class.java)) {
            return LobbyLockViewModel(meetingInteractor) as T
        }
        if (modelClass.isAssignableFrom(HomeContentViewModel::class.java)) {
            return HomeContentViewModel(profileInteractor, conferenceDataMapper) as T
        }
        if (modelClass.isAssignableFrom(EndToEndAttendeeViewModel::class.java)) {
            return EndToEndAttendeeViewModel(meetingInteractor, meetingConfigInteractor) as T
        }
        if (modelClass.isAssignableFrom(E2eeViewModel::class.java)) {
            return E2eeViewModel(
                meetingInteractor,
                meetingConfigInteractor,
                resourcesProvider
            ) as T
        }
        if (modelClass.isAssignableFrom(DisableEndToEndHostViewModel::class.java)) {
            return DisableEndToEndHostViewModel(
                meetingInteractor,
                meetingConfigInteractor
            ) as T
        }

        if (modelClass.isAssignableFrom(AttendeeNamesViewModel::class.java)) {
            return AttendeeNamesViewModel(meetingInteractor) as T
        }

        // SessionViewModel is an alias for toolbar.ToolbarViewModel.
        if (modelClass.isAssignableFrom(SessionViewModel::class.java)) {
            return SessionViewModel(
                resourcesProvider, meetingInteractor, meetingConfigInteractor, conferenceDataMapper
            ) as T
        }

        // A view model added without its own branch here only works if it has a public no-argument
        // constructor, because NewInstanceFactory builds it that way and throws otherwise.
        return super.create(modelClass)
    }
}
