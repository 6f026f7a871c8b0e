package app.domain.meeting

import app.notification.NotificationMapper
import auth.AuthRepository
import javax.inject.Provider
import meeting.AudioDeviceController
import meeting.CalendarRepository
import meeting.MeetingPreferences
import meeting.MeetingViewModel

/**
 * A new meeting interactor on each get(); the component caches one.
 */
class MeetingPresenterFactory(
    private val authRepositoryProvider: Provider<AuthRepository>,
    private val calendarRepositoryProvider: Provider<CalendarRepository>,
    private val audioDeviceControllerProvider: Provider<AudioDeviceController>,
    private val meetingViewModelProvider: Provider<MeetingViewModel>,
    private val meetingPreferencesProvider: Provider<MeetingPreferences>,
    private val notificationMapperProvider: Provider<NotificationMapper>
) : Provider<MeetingInteractor2> {
    override fun get(): MeetingInteractor2 = MeetingInteractor2(
        authRepositoryProvider.get(), calendarRepositoryProvider.get(), audioDeviceControllerProvider.get(),
        meetingViewModelProvider.get(), meetingPreferencesProvider.get(), notificationMapperProvider.get()
    )
}
