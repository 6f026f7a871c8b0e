/*
 * Acts as a provider that builds a new interactor on each get, choosing its type by kind and
 * feeding it the values of three stored providers. The same three providers serve both kinds, but
 * their declared element types match only kind 0. For other kinds the values are cast through
 * Object to the types the settings interactor needs.
 */
package app.domain.meeting;

import javax.inject.Provider;

import app.logout.IsLoggedInUseCase;
import app.logout.LogoutAction;
import meeting.CalendarRepository;
import meeting.MeetingPreferences;
import repository.AuthRepository;

public final class RepositoryModule<T> implements Provider<T> {
    public final int kind;
    private final Provider<AuthRepository> userRepository;
    private final Provider<CalendarRepository> calendarRepository;
    private final Provider<LogoutAction> extraRepository;

    public RepositoryModule(Provider userProvider, Provider syncProvider, Provider settingsProvider, int kind) {
        this.kind = kind;
        if (kind != 1) {
            this.userRepository = userProvider;
            this.calendarRepository = syncProvider;
            this.extraRepository = settingsProvider;
        } else {
            this.userRepository = userProvider;
            this.calendarRepository = syncProvider;
            this.extraRepository = settingsProvider;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // Only 0 selects ProfileInteractor2; 1 and every other value fall to the default branch.
        switch (this.kind) {
            case 0:
                return (T) new ProfileInteractor2(this.userRepository.get(), this.calendarRepository.get(), this.extraRepository.get());
            default:
                // the same providers carry other types for this kind
                return (T) new SettingsInteractorImpl((MeetingPreferences) (Object) this.userRepository.get(), (IsLoggedInUseCase) (Object) this.calendarRepository.get(), this.extraRepository.get());
        }
    }
}
