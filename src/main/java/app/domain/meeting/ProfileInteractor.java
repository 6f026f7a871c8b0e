/*
 * Declares the profile and calendar-account contract: synchronous getters and setters for the
 * email, tokens and ids, suspend functions taking a Continuation for lookups that may suspend, and
 * LiveData for state and errors.
 */
package app.domain.meeting;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.auth.UserInfo;
import app.dialog.MeetingJoinData;
import app.domain.calendar.UserCalendarStatus;
import app.meeting.error.MeetingError;
import app.meeting.error.MeetingErrorException;
import app.util.event.Event;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ProfileInteractor {

    String getAccountId();

    Object loadCalendarState(Continuation<? super UserInfo> $completion);

    Object isImpersonateAccountExist(Continuation<? super Boolean> $completion);

    Object reconnect(Continuation<? super Unit> $completion);

    void saveCredentials(String userEmail, String profileId, String profileName);

    LiveData<String> getAuthStatus();

    /**
     * Declares MeetingErrorException in its throws clause, as fetchCalendarStatus and
     * getCalendarSignUpUrl also do; the other suspend members declare no exception.
     */
    Object disconnectCalendar(Continuation<? super Unit> $completion) throws MeetingErrorException;

    Object getUserCalendarStatus(Continuation<? super UserCalendarStatus> $completion);

    LiveData<UserInfo> getCalendarState();

    /**
     * Errors are exposed as a MutableLiveData of Event values, so holders can both observe and
     * post them.
     */
    MutableLiveData<Event<MeetingError>> getErrorLiveData();

    void setUserEmail(String userEmail);

    Object fetchCalendarStatus(String userEmail, Continuation<? super UserCalendarStatus> $completion) throws MeetingErrorException;

    String getAccessToken();

    Object fetchProfile(Continuation<? super MeetingJoinData> $completion);

    String getCalendarId();

    Object getCalendarSignUpUrl(Continuation<? super String> $completion) throws MeetingErrorException;

    String getRefreshToken();

    String getUserEmail();

    void setRefreshToken(String refreshToken);

    void setAccessToken(String accessToken);
}
