/*
 * Exposes the login check to the UI by invoking IsLoggedInUseCase on every call.
 */
package start

import androidx.lifecycle.ViewModel
import app.logout.IsLoggedInUseCase

class LoginStateViewModel(private val isIsLoggedInUseCase: IsLoggedInUseCase) : ViewModel() {
    fun isLoggedIn(): Boolean = isIsLoggedInUseCase()
}
