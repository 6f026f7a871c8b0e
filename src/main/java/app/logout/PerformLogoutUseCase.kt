/*
 * Logs out by deleting the current account, clearing the auth session and resetting analytics
 * flags, then ends the session remotely in the background.
 */
package app.logout

import analytics.Analytics
import repository.AccountRepository
import repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PerformLogoutUseCase(
        private val accountRepository: AccountRepository,
        private val authRepository: AuthRepository
) : LogoutAction {

    override suspend fun invoke() {
        // Read before the account is deleted so the background session end still gets it.
        val account = accountRepository.getToken("scope.sts")
        accountRepository.deleteCurrentAccount()
        authRepository.clearSession()
        Analytics.setAuthenticated(false)
        Analytics.setIntermediaUser(false)

        // Runs outside the caller's scope so it is not cancelled with it
        CoroutineScope(Dispatchers.IO).launch {
            authRepository.tryEndSession(account)
        }
    }

}
