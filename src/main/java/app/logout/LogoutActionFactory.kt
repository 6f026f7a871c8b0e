/*
 * A provider that assembles the logout action from two repository providers.
 */
package app.logout

import javax.inject.Provider
import repository.AccountRepository
import repository.AuthRepository

/**
 * The logout over the account and auth repositories, a new one on each get().
 */
class LogoutActionFactory(
    private val accountRepositoryProvider: Provider<out AccountRepository>,
    private val authRepositoryProvider: Provider<out AuthRepository>
) : Provider<LogoutAction> {
    /**
     * Both repositories are fetched at get() time, not at construction, so the factory itself
     * holds only the providers.
     */
    override fun get(): LogoutAction =
        PerformLogoutUseCase(accountRepositoryProvider.get(), authRepositoryProvider.get())
}
