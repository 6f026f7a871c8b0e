/*
 * Reports logged in exactly when the account repository returns a current account.
 */
package app.logout

import repository.AccountRepository

class LoggedInCheck(private val accountRepository: AccountRepository) : IsLoggedInUseCase {

    override fun invoke(): Boolean {
        return accountRepository.getCurrentAccount() != null
    }

}
