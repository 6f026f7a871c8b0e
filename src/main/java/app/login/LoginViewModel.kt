/*
 * Checks whether a user is already logged in and, if so, posts the "account exists" string
 * resource, wrapped in an Event, to errorMessage. Otherwise nothing is posted.
 */
package app.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.logout.IsLoggedInUseCase
import app.util.event.Event
import com.necam.mobilemeetings.R

class LoginViewModel constructor(
    private val isIsLoggedInUseCase: IsLoggedInUseCase
) : ViewModel() {

    private val _errorMessage = MutableLiveData<Event<Int>>()
    val errorMessage: MutableLiveData<Event<Int>>
        get() = _errorMessage

    fun checkAccountExists() {
        val isLoggedIn = isIsLoggedInUseCase()
        if (isLoggedIn) {
            _errorMessage.value = Event(R.string.login_error_account_exists)
        }
    }
}
