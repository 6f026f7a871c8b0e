/*
 * Gives profile and meeting screens their data by reading cached user details from the auth
 * repository and calling the calendar repository for meeting and calendar work. Results reach
 * observers through LiveData values posted with postValue, so the suspend methods need not run on
 * the main thread. Failures are mapped by toAppError into a MeetingError. Depending on the method,
 * that error is then rethrown as MeetingErrorException, posted to errorLiveData, or dropped. In
 * methods that call checkLogoutError, a NOT_AUTHORIZED error runs the logout action and posts the
 * error.
 */
package app.domain.meeting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import repository.AuthRepository
import app.auth.UserInfo
import app.dialog.MeetingJoinData
import app.domain.calendar.UserCalendarStatus
import app.logout.LogoutAction
import app.meeting.error.MeetingError
import app.meeting.error.MeetingErrorException
import app.meeting.error.MeetingHostException
import app.util.event.Event
import app.util.event.postEvent
import meeting.CalendarRepository
import retrofit2.HttpException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

class ProfileInteractor2(
    private val authRepository: AuthRepository,
    private val meetingApiRepository: CalendarRepository,
    private val performLogoutUseCase: LogoutAction
) : ProfileInteractor {
    /**
     * Carries one-shot error events. Both checkLogoutError and getMeetingJoinData post to it.
     */
    override val errorLiveData: MutableLiveData<Event<MeetingError>> = MutableLiveData()

    private val _emailLiveData = MutableLiveData<String>()
    override val emailLiveData: LiveData<String> get() = _emailLiveData

    /**
     * This getter and the four below read the auth repository on each access. Nothing is cached in
     * this class.
     */
    override val savedEmail: String?
        get() = authRepository.getLastEmail()

    override val userName: String?
        get() = authRepository.getLastName()

    override val userDisplayName: String?
        get() = authRepository.getLastName()

    override val userSubtitle: String?
        get() = authRepository.getStoredSession()?.email

    override val userPhone: String?
        get() = authRepository.getStoredSession()?.name

    override suspend fun checkActiveMeeting() {
        try {
            val status = meetingApiRepository.getActiveMeetingCode()
            // The active meeting code from the calendar repository is what gets posted to
            // emailLiveData.
            _emailLiveData.postValue(status)
        } catch (t: Exception) {
            // Only a NOT_AUTHORIZED error has any effect here, through checkLogoutError. Every
            // other failure ends silently.
            val meetingError = t.toAppError()
            if (meetingError != null) {
                checkLogoutError(meetingError)
            }
        }
    }

    private val _userInfoLiveData = MutableLiveData<UserInfo?>()
    override val userInfoLiveData: LiveData<UserInfo?> get() = _userInfoLiveData

    override suspend fun loadUserInfo(): UserInfo? {
        val userInfo = authRepository.getStoredSession()
        // The stored session is posted before the network fetch, so observers get a value even if
        // the fetch fails.
        _userInfoLiveData.postValue(userInfo)
        try {
            val userInfo = authRepository.getUserInfo(null)
            _userInfoLiveData.postValue(userInfo)
            return userInfo
        } catch (e: Exception) {
            e.printStackTrace()
            // A cached profile whose session the server no longer takes (401) is dropped, and
            // the user is signed out as for any other NOT_AUTHORIZED answer.
            if (userInfo != null && (e as? HttpException)?.code() == 401) {
                _userInfoLiveData.postValue(null)
                checkLogoutError(MeetingError(MeetingError.MeetingErrorType.NOT_AUTHORIZED, null))
                return null
            }
        }
        // On any other failed fetch, the cached value, possibly null, is returned.
        return userInfo
    }

    override suspend fun getUserCalendarStatus(): UserCalendarStatus {
        return meetingApiRepository.getUserCalendarStatus()
    }

    override suspend fun getMeetingJoinData(): MeetingJoinData? {
        try {
            // Falls back to a new meeting code when the host has no active meeting.
            val currentCalendarAccountName = meetingApiRepository.getActiveMeetingCode()
                ?: meetingApiRepository.createNewMeetingCode()

            // For example, with no stored session, userPhone is null and the last saved name from
            // userDisplayName is used.
            val userName = userPhone ?: userDisplayName
            val email = userSubtitle ?: savedEmail

            // A missing name or email gives null without posting any error.
            return if (userName.isNullOrEmpty() || email.isNullOrEmpty()) {
                null
            } else {
                MeetingJoinData(
                    meetingIdentifier = currentCalendarAccountName,
                    userName = userName,
                    email = email
                )
            }
        } catch (exception: Exception) {
            // Errors are posted here, and a NOT_AUTHORIZED one is also handled by
            // checkLogoutError.
            val meetingError = exception.toAppError()
            if (meetingError != null) {
                errorLiveData.postEvent(meetingError)
                checkLogoutError(meetingError)
            }
            return null
        }
    }

    override suspend fun disconnectCalendar() {
        try {
            // Mapped failures are rethrown to the caller. No logout check is made here.
            meetingApiRepository.disconnectCalendar()
        } catch (t: Exception) {
            val meetingError = t.toAppError()
            if (meetingError != null) {
                throw MeetingErrorException(meetingError)
            }
        }
    }

    override suspend fun isImpersonateAccountExist() = try {
        // Any exception, cancellation included, yields false.
        meetingApiRepository.isImpersonateAccountExist()
    } catch (t: Exception) {
        false
    }

    override suspend fun connectImpersonateAccount(email: String) = try {
        // toAppError returns null only for CancellationException, so only that case falls through
        // to null. Every other failure is rethrown.
        meetingApiRepository.fetchCalendarInfo(email)
    } catch (t: Exception) {
        val meetingError = t.toAppError()
        if (meetingError != null) {
            throw MeetingErrorException(meetingError)
        }
        null
    }


    override fun saveName(name: String) {
        authRepository.saveLastName(name)
    }

    override fun saveNames(value1: String?, value2: String?, value3: String?) {
        // Non-null values are saved in argument order through the same call, so the last non-null
        // one is saved last.
        if (value1 != null) authRepository.saveLastName(value1)
        if (value2 != null) authRepository.saveLastName(value2)
        if (value3 != null) authRepository.saveLastName(value3)
    }

    override fun saveMeetingCode(meetingCode: String) {
        authRepository.saveLastMeetingCode(meetingCode)
    }

    override fun saveEmail(email: String) {
        authRepository.saveLastEmail(email)
    }

    override fun getLastMeetingCode(): String? = authRepository.getLastMeetingCode()

    override fun getLastMeetingDetails(): String? =
        listOfNotNull(authRepository.getLastName(), authRepository.getLastEmail())
            .joinToString(", ")

    override suspend fun getCalendarSignUpUrl(): String? {
        return try {
            // Same error handling as connectImpersonateAccount: only cancellation returns null.
            meetingApiRepository.getCalendarSignUpUrl()
        } catch (t: Exception) {
            val meetingError = t.toAppError()
            if (meetingError != null) {
                throw MeetingErrorException(meetingError)
            }
            null
        }
    }

    private suspend fun checkLogoutError(meetingError: MeetingError) {
        if (meetingError.type == MeetingError.MeetingErrorType.NOT_AUTHORIZED) {
            // The logout action runs before the error event is posted.
            performLogoutUseCase()
            errorLiveData.postEvent(meetingError)
        }
    }

    private fun Exception.toAppError(): MeetingError? {
        // Every exception passed in is printed, including cancellations.
        printStackTrace()
        return when (this) {
            is CancellationException -> {
                // The import is java.util.concurrent.CancellationException, which coroutine
                // cancellation also uses. Returning null makes callers skip all error reporting
                // for it.
                return null
            }
            is UnknownHostException -> {
                MeetingError(MeetingError.MeetingErrorType.NO_INTERNET, null)
            }
            is MeetingHostException -> {
                // Keeps the MeetingError already carried by the host exception.
                meetingError
            }
            else -> {
                MeetingError(MeetingError.MeetingErrorType.SERVER_ERROR, null)
            }
        }
    }
}
