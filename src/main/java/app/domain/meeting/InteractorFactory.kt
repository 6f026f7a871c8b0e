package app.domain.meeting

import javax.inject.Provider

/**
 * factoryId 0 builds the profile interactor (auth, calendar repository, logout), any other id
 * the settings interactor (meeting preferences, logged-in check, logout).
 */
class InteractorFactory<T>(
    private val firstProvider: Provider<*>,
    private val secondProvider: Provider<*>,
    private val logoutProvider: Provider<*>,
    val factoryId: Int
) : Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = (if (factoryId == 0) {
        ProfileInteractor2(firstProvider.get() as auth.AuthRepository,
            secondProvider.get() as meeting.CalendarRepository, logoutProvider.get() as app.logout.LogoutAction)
    } else {
        SettingsInteractorImpl(firstProvider.get() as meeting.MeetingPreferences,
            secondProvider.get() as app.logout.IsLoggedInUseCase, logoutProvider.get() as app.logout.LogoutAction)
    }) as T
}
