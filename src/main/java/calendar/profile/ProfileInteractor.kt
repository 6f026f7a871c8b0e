/*
 * Wraps the meeting API and auth repositories behind the calendar interactor and turns their
 * failures into meeting errors through toApiError. Most calls rethrow a translated failure as
 * MeetingException, and cancellation makes them return a fallback such as null, false or an empty
 * list. NOT_AUTHORIZED errors from ending, creating, checking or listing meetings are also posted
 * as one-shot events on the shared state LiveData. checkActiveMeeting must run before observers of
 * getMeetingCode see a value.
 */
package calendar.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.calendar2.UserCalendarStatus
import app.meeting.ScheduledMeetingData
import calendar.signup.CalendarSignUpParams
import meetingapi.MeetingApiRepository
import auth2.AuthRepository
import meeting.error.MeetingError
import meeting.error.MeetingError.ErrorType
import meeting.error.MeetingException
import meeting.error.MeetingHostException
import meeting3.MeetingParamsRequest
import app.util.event.Event
import app.util.event.setEvent
import user.UserInfo
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

class ProfileInteractor(
    private val authRepository: AuthRepository,
    private val meetingApiRepository: MeetingApiRepository
) : CalendarInteractor {

    /**
     * Only NOT_AUTHORIZED errors are set here, wrapped in an Event so observers handle each one
     * once.
     */
    private val state = MutableLiveData<Event<MeetingError>>()
    /**
     * Written only by checkActiveMeeting, and a null code from the repository is posted unchanged.
     */
    private val meetingCode = MutableLiveData<String?>()

    private fun notifyIfUnauthorized(meetingError: MeetingError) {
        if (meetingError.type == ErrorType.NOT_AUTHORIZED) {
            state.setEvent(meetingError)
        }
    }

    // Maps a failure to a meeting error; cancellation yields no error.
    private fun Exception.toApiError(): MeetingError? {
        // Runs for every caught exception, cancellation included, before the type is matched.
        printStackTrace()
        // Any exception type not matched below, including a runtime exception, becomes
        // SERVER_ERROR.
        return when (this) {
            is CancellationException -> null
            is UnknownHostException -> MeetingError(ErrorType.NO_INTERNET)
            is MeetingHostException -> this.meetingError
            else -> MeetingError(ErrorType.SERVER_ERROR)
        }
    }

    override suspend fun connectImpersonateAccount(email: String): UserCalendarStatus? {
        return try {
            meetingApiRepository.connectImpersonateAccount(email)
        } catch (e: Exception) {
            e.toApiError()?.let { throw MeetingException(it) }
            null
        }
    }

    override suspend fun endMeeting(code: String?): Boolean {
        // A null code counts as nothing to end, so it reports success without calling the API.
        if (code == null) return true
        return try {
            meetingApiRepository.endMeeting(code)
            true
        } catch (e: Exception) {
            // Failures never propagate here; the caller gets false and only an unauthorized error
            // is posted.
            e.toApiError()?.let { notifyIfUnauthorized(it) }
            false
        }
    }

    override suspend fun createNewMeetingWithParamsCode(request: MeetingParamsRequest): String? {
        return try {
            meetingApiRepository.createNewMeetingWithParamsCode(request)
        } catch (e: Exception) {
            // An unauthorized error is both posted to state and thrown, so observers and the
            // caller both see it.
            e.toApiError()?.let {
                notifyIfUnauthorized(it)
                throw MeetingException(it)
            }
            null
        }
    }

    override val getMeetingCode: LiveData<String?>
        get() = meetingCode


    override suspend fun checkActiveMeeting() {
        try {
            // postValue hands the code to the main thread later, so reading the LiveData straight
            // after this call may still show the old value.
            meetingCode.postValue(meetingApiRepository.getMeetingCode())
        } catch (e: Exception) {
            e.toApiError()?.let { notifyIfUnauthorized(it) }
        }
    }

    override suspend fun getScheduledMeetings(): List<ScheduledMeetingData> {
        return try {
            meetingApiRepository.getScheduledMeetings()
        } catch (e: Exception) {
            e.toApiError()?.let {
                notifyIfUnauthorized(it)
                throw MeetingException(it)
            }
            emptyList()
        }
    }

    override suspend fun confirmCalendarSignUp(params: CalendarSignUpParams) {
        try {
            meetingApiRepository.confirmCalendarSignUp(params)
        } catch (e: Exception) {
            // On cancellation the call returns normally, as if sign-up succeeded.
            e.toApiError()?.let { throw MeetingException(it) }
        }
    }

    override suspend fun getCalendarSignUpUrl(): String? {
        return try {
            meetingApiRepository.getCalendarSignUpUrl()
        } catch (e: Exception) {
            e.toApiError()?.let { throw MeetingException(it) }
            null
        }
    }

    override suspend fun getUserCalendarStatus(): UserCalendarStatus? {
        // This call and getUserInfo below have no try block, so their exceptions reach the caller
        // untranslated.
        return meetingApiRepository.getUserCalendarStatus()
    }

    override suspend fun getUserInfo(): UserInfo? {
        return authRepository.getUserInfo(null)
    }

    override suspend fun isImpersonateAccountExist(): Boolean {
        return try {
            meetingApiRepository.isImpersonateAccountExist()
        } catch (e: Exception) {
            // Every exception, cancellation included, reads as no account.
            false
        }
    }

    override val getState: MutableLiveData<Event<MeetingError>>
        get() = state
}
