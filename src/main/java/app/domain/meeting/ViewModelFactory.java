/*
 * Holds six providers and resolves none of them until get is called, so building the factory never
 * builds any dependency.
 */
package app.domain.meeting;

import javax.inject.Provider;

import app.notification.NotificationMapper;
import meeting.AudioDeviceController;
import meeting.CalendarRepository;
import meeting.MeetingPreferences;
import meeting.MeetingViewModel;
import repository.AuthRepository;

/**
 * Each get call builds a new MeetingInteractor2 from fresh provider results.
 */
public final class ViewModelFactory implements Provider<MeetingInteractor2> {
    private final Provider<AuthRepository> userProvider;
    private final Provider<CalendarRepository> syncProvider;
    private final Provider<AudioDeviceController> settingsProvider;
    private final Provider<MeetingViewModel> eventProvider;
    private final Provider<MeetingPreferences> accountProvider;
    private final Provider<NotificationMapper> calendarProvider;

    /**
     * Only stores the providers; any failure while creating a dependency surfaces from get, not
     * here.
     */
    public ViewModelFactory(Provider<AuthRepository> userProvider, Provider<CalendarRepository> syncProvider, Provider<AudioDeviceController> settingsProvider, Provider<MeetingViewModel> eventProvider, Provider<MeetingPreferences> accountProvider, Provider<NotificationMapper> calendarProvider) {
        this.userProvider = userProvider;
        this.syncProvider = syncProvider;
        this.settingsProvider = settingsProvider;
        this.eventProvider = eventProvider;
        this.accountProvider = accountProvider;
        this.calendarProvider = calendarProvider;
    }

    @Override
    public MeetingInteractor2 get() {
        // Java evaluates arguments left to right, so the providers are queried in field order, and
        // a provider that throws stops the call before later ones run. The argument order must
        // match the parameter list of MeetingInteractor2's constructor.
        return new MeetingInteractor2(this.userProvider.get(), this.syncProvider.get(), this.settingsProvider.get(), this.eventProvider.get(), this.accountProvider.get(), this.calendarProvider.get());
    }
}
