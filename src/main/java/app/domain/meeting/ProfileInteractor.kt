/*
 * Declares the profile contract. Synchronous getters and savers work on values kept on the device.
 * Suspend calls cover user info, calendar status and meeting join data, and return their results
 * directly. errorLiveData and emailLiveData push values to observers instead.
 */
package app.domain.meeting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.auth.UserInfo
import app.dialog.MeetingJoinData
import app.domain.calendar.UserCalendarStatus
import app.meeting.error.MeetingError
import app.util.event.Event

/**
 * The signed-in user's profile, saved join data and calendar account. Kotlin form of the Java
 * interface, whose Continuation members Kotlin can neither override nor call as suspend functions.
 */
interface ProfileInteractor {

    /** Mutable, so callers can post values as well as observe them. */
    val errorLiveData: MutableLiveData<Event<MeetingError>>

    /** The host's active meeting code, posted by checkActiveMeeting. */
    val emailLiveData: LiveData<String>

    /**
     * Plain nullable getters: each may be null, and none of them notifies on change.
     */
    val savedEmail: String?

    val userName: String?

    val userDisplayName: String?

    val userSubtitle: String?

    val userPhone: String?

    suspend fun checkActiveMeeting()

    /**
     * Observable user info; loadUserInfo hands the same type straight back to its caller instead.
     */
    val userInfoLiveData: LiveData<UserInfo?>

    suspend fun loadUserInfo(): UserInfo?

    suspend fun getUserCalendarStatus(): UserCalendarStatus

    /**
     * May return null, which callers must handle.
     */
    suspend fun getMeetingJoinData(): MeetingJoinData?

    /** Throws MeetingErrorException for a mapped failure. */
    suspend fun disconnectCalendar()

    suspend fun isImpersonateAccountExist(): Boolean

    /** Throws MeetingErrorException for a mapped failure; null on cancellation. */
    suspend fun connectImpersonateAccount(email: String): UserCalendarStatus?

    fun saveName(name: String)

    fun saveNames(value1: String?, value2: String?, value3: String?)

    fun saveMeetingCode(meetingCode: String)

    fun saveEmail(email: String)

    /** The code last joined from this device, as saved by saveMeetingCode. */
    fun getLastMeetingCode(): String?

    /** The name and e-mail last joined with, for feedback reports. */
    fun getLastMeetingDetails(): String?

    suspend fun getCalendarSignUpUrl(): String?
}
