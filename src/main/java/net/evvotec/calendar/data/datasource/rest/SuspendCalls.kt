/*
 * awaitCall passes the caller's continuation, uninterceptd, straight into the Java method and
 * returns whatever that method returns. A value ends the call at once; the suspension marker
 * suspends the caller until Retrofit resumes the continuation. Each extension forwards its
 * arguments unchanged and in order, with the continuation last. A failure the continuation is
 * resumed with is thrown from the extension.
 */
package net.evvotec.calendar.data.datasource.rest

import app.calendar2.CalendarSignUpConfirmation
import app.calendar2.CalendarSignUpUrl
import app.calendar2.ConnectImpersonateRequest
import app.calendar2.UserCalendarStatus
import meeting3.MeetingInfo
import meeting3.MeetingParamsRequest
import meeting3.MeetingParamsResponse
import meeting3.ResultWithCode
import meeting3.ScheduledMeeting
import meeting3.UserFeatureList
import meeting3.UserInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/*
 * The calendar client's REST interfaces are Java: each method ends in a Continuation, which
 * Retrofit runs as a suspend call. These extensions make that call from Kotlin with the caller's
 * continuation, as a Kotlin suspend call compiles to.
 */

internal suspend inline fun <T> awaitCall(crossinline call: (Continuation<T>) -> Any?): T =
    suspendCoroutineUninterceptedOrReturn { call(it) }

/**
 * The FirebirdApi calls take the access token as an argument; the FirebirdHostApi and CalendarApi
 * calls here take none.
 */
internal suspend fun FirebirdApi.getUserFeatureList(accessToken: String): ResultWithCode<UserFeatureList> =
    awaitCall { getUserFeatureList(accessToken, it) }

internal suspend fun FirebirdApi.getUserInfo(accessToken: String): UserInfo =
    awaitCall { getUserInfo(accessToken, it) }

internal suspend fun FirebirdHostApi.getUserInfo(): UserInfo =
    awaitCall { getUserInfo(it) }

internal suspend fun FirebirdHostApi.getUserFeatureList(): ResultWithCode<UserFeatureList> =
    awaitCall { getUserFeatureList(it) }

internal suspend fun FirebirdHostApi.getActiveMeeting(): ResultWithCode<MeetingInfo> =
    awaitCall { getActiveMeeting(it) }

internal suspend fun FirebirdHostApi.getMeetingInfo(meetingCode: String): ResultWithCode<MeetingInfo> =
    awaitCall { getMeetingInfo(meetingCode, it) }

/**
 * Unit results still suspend until the request completes, so callers know the call finished.
 */
internal suspend fun FirebirdHostApi.endMeeting(meetingCode: String, sessionId: Int, statusId: Int): Unit =
    awaitCall { endMeeting(meetingCode, sessionId, statusId, it) }

internal suspend fun FirebirdHostApi.meetingStartWithParams(meetingParamsRequest: MeetingParamsRequest): ResultWithCode<MeetingParamsResponse> =
    awaitCall { meetingStartWithParams(meetingParamsRequest, it) }

/**
 * Both bounds go through as strings, so their format is entirely the caller's choice.
 */
internal suspend fun FirebirdHostApi.getScheduledMeetings(startFrom: String, startTo: String): ResultWithCode<List<ScheduledMeeting>> =
    awaitCall { getScheduledMeetings(startFrom, startTo, it) }

internal suspend fun CalendarApi.getUserCalendarStatus(): UserCalendarStatus =
    awaitCall { getUserCalendarStatus(it) }

internal suspend fun CalendarApi.getCalendarSignUpUrl(): CalendarSignUpUrl =
    awaitCall { getCalendarSignUpUrl(it) }

internal suspend fun CalendarApi.confirmSignUp(confirmation: CalendarSignUpConfirmation): Unit =
    awaitCall { confirmSignUp(confirmation, it) }

internal suspend fun CalendarApi.isImpersonateAccountExist(): Boolean =
    awaitCall { isImpersonateAccountExist(it) }

internal suspend fun CalendarApi.connectImpersonateAccount(request: ConnectImpersonateRequest): UserCalendarStatus =
    awaitCall { connectImpersonateAccount(request, it) }

internal suspend fun CalendarApi.disconnectCalendar(): Unit =
    awaitCall { disconnectCalendar(it) }
