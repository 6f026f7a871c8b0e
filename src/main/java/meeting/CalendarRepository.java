/*
 * A calendar and meeting lookup contract that follows the Kotlin coroutine convention. Each method
 * takes a Continuation and returns Object, which is either the result itself or a suspension
 * marker, with the result delivered later through the continuation. It covers calendar permission,
 * connection, settings, account name and sign-up URL, meeting info by id or shortcut URL, and
 * scheduling a meeting that yields AttendantConnectionInfo.
 */
package meeting;

import java.io.IOException;

import app.meeting.model2.MeetingJoinInfo;
import app.domain.calendar.UserCalendarStatus;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import model.AttendantConnectionInfo;

public interface CalendarRepository {

	Object checkCalendarPermission(String calendarId, Continuation<? super Boolean> continuation);

	Object connectCalendar(String calendarId, Continuation<? super Unit> continuation);

	Object disconnectCalendar(Continuation<? super Unit> continuation);

	Object fetchCalendarInfo(String calendarId, Continuation<? super UserCalendarStatus> continuation);

	Object getCalendarAccountName(Continuation<? super String> continuation);

	Object getCalendarSignUpUrl(Continuation<? super String> continuation);

	Object getCurrentCalendarId(Continuation<? super String> continuation);

	/**
	 * Only the two meeting-info lookups declare IOException.
	 */
	Object getMeetingInfo(String meetingId, Continuation<? super MeetingJoinInfo> continuation) throws IOException;

	Object getMeetingInfoByShortcutUrl(String url, Continuation<? super MeetingJoinInfo> continuation) throws IOException;

	Object getUserCalendarStatus(Continuation<? super UserCalendarStatus> continuation);

	Object isImpersonateAccountExist(Continuation<? super Boolean> continuation);

	Object scheduleMeeting(String first, String second, String third, boolean firstFlag, String fourth, boolean secondFlag, Continuation<? super AttendantConnectionInfo> continuation);

	Object updateCalendarSettings(String first, String second, Continuation<? super Unit> continuation);

	Object validateCalendarToken(String token, Continuation<? super Boolean> continuation);
}
