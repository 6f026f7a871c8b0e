/*
 * A provider that builds the login check on demand.
 */
package app.logout

import javax.inject.Provider
import repository.AccountRepository

/**
 * The logged-in check over the account repository, a new one on each get().
 */
class IsLoggedInUseCaseFactory(
    private val accountRepositoryProvider: Provider<out AccountRepository>
) : Provider<IsLoggedInUseCase> {
    /**
     * Each get() also asks the repository provider for an instance, so the check uses whatever
     * that provider yields at the time.
     */
    override fun get(): IsLoggedInUseCase = LoggedInCheck(accountRepositoryProvider.get())
}
