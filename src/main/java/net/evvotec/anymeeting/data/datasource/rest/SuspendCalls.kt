package net.evvotec.anymeeting.data.datasource.rest

import app.domain.calendar.CalendarSignUpUrl
import app.domain.calendar.ConnectImpersonateRequest
import app.domain.calendar.UserCalendarStatus
import app.meeting4.AccessToken
import app.meeting4.AdStsInfo
import app.meeting4.AttendantInfo
import app.meeting4.IsHostResponse
import app.meeting4.MeetingInfo
import app.meeting4.ResultWithCode
import app.meeting4.UpdateInfo
import app.meeting4.UserFeatureList
import app.meeting4.UserInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/*
 * The REST interfaces are Java: each method ends in a Continuation, which Retrofit runs as a
 * suspend call. Kotlin does not see such a method as suspend, so these extensions make the call
 * with the caller's continuation, as a Kotlin suspend call compiles to.
 */

internal suspend inline fun <T> awaitCall(crossinline call: (Continuation<T>) -> Any?): T =
    suspendCoroutineUninterceptedOrReturn { call(it) }

internal suspend fun StsApi.endSession(idTokenHint: String): Unit =
    awaitCall { endSession(idTokenHint, it) }

internal suspend fun StsApi.getAccessToken(grantType: String, code: String, redirectUri: String, scope: String): AccessToken =
    awaitCall { getAccessToken(grantType, code, redirectUri, scope, it) }

internal suspend fun StsApi.refreshToken(grantType: String, refreshToken: String, redirectUri: String, scope: String): AccessToken =
    awaitCall { refreshToken(grantType, refreshToken, redirectUri, scope, it) }

internal suspend fun StsApi.revokeToken(token: String, type: String): Unit =
    awaitCall { revokeToken(token, type, it) }

internal suspend fun FirebirdApi.addAttendee(meetingCode: String, name: String, email: String, password: String): AttendantInfo =
    awaitCall { addAttendee(meetingCode, name, email, password, it) }

internal suspend fun FirebirdApi.addAttendeeHashed(meetingCode: String, name: String, email: String, hashedPassword: String): AttendantInfo =
    awaitCall { addAttendeeHashed(meetingCode, name, email, hashedPassword, it) }

internal suspend fun FirebirdApi.checkUpdateIsMandatory(version: String, reseller: String, deviceOs: String, isSfu: Boolean): UpdateInfo =
    awaitCall { checkUpdateIsMandatory(version, reseller, deviceOs, isSfu, it) }

internal suspend fun FirebirdApi.getApiToken(grantType: String, userName: String, password: String): AccessToken =
    awaitCall { getApiToken(grantType, userName, password, it) }

internal suspend fun FirebirdApi.getApiToken(grantType: String, assertion: String): AccessToken =
    awaitCall { getApiToken(grantType, assertion, it) }

internal suspend fun FirebirdApi.getLoginInfo(email: String): ResultWithCode<AdStsInfo> =
    awaitCall { getLoginInfo(email, it) }

internal suspend fun FirebirdApi.getMeetingInfo(meetingCode: String): ResultWithCode<MeetingInfo> =
    awaitCall { getMeetingInfo(meetingCode, it) }

internal suspend fun FirebirdApi.getMeetingInfoByShortcutUrl(meetingShortcutUrl: String): MeetingInfo =
    awaitCall { getMeetingInfoByShortcutUrl(meetingShortcutUrl, it) }

internal suspend fun FirebirdApi.getUserFeatureList(authToken: String): ResultWithCode<UserFeatureList> =
    awaitCall { getUserFeatureList(authToken, it) }

internal suspend fun FirebirdApi.getUserInfo(authToken: String): UserInfo =
    awaitCall { getUserInfo(authToken, it) }

internal suspend fun FirebirdHostApi.addAttendee(meetingCode: String, name: String, email: String): AttendantInfo =
    awaitCall { addAttendee(meetingCode, name, email, it) }

internal suspend fun FirebirdHostApi.endMeeting(meetingId: String, sessionId: Int, meetingEndStatus: Int): Unit =
    awaitCall { endMeeting(meetingId, sessionId, meetingEndStatus, it) }

internal suspend fun FirebirdHostApi.getActiveMeeting(): ResultWithCode<MeetingInfo> =
    awaitCall { getActiveMeeting(it) }

internal suspend fun FirebirdHostApi.getIsHost(meetingCode: String): ResultWithCode<IsHostResponse> =
    awaitCall { getIsHost(meetingCode, it) }

internal suspend fun FirebirdHostApi.getMeetingInfo(meetingCode: String): ResultWithCode<MeetingInfo> =
    awaitCall { getMeetingInfo(meetingCode, it) }

internal suspend fun FirebirdHostApi.getUserFeatureList(): ResultWithCode<UserFeatureList> =
    awaitCall { getUserFeatureList(it) }

internal suspend fun FirebirdHostApi.getUserInfo(): UserInfo =
    awaitCall { getUserInfo(it) }

internal suspend fun FirebirdHostApi.meetingQuickStart(): ResultWithCode<String> =
    awaitCall { meetingQuickStart(it) }

internal suspend fun FirebirdHostApi.meetingStart(meetingCode: String): Unit =
    awaitCall { meetingStart(meetingCode, it) }

internal suspend fun FirebirdHostApi.setMeetingTitle(meetingId: String, meetingCode: String, title: String): Unit =
    awaitCall { setMeetingTitle(meetingId, meetingCode, title, it) }

internal suspend fun CalendarApi.connectImpersonateAccount(request: ConnectImpersonateRequest): UserCalendarStatus =
    awaitCall { connectImpersonateAccount(request, it) }

internal suspend fun CalendarApi.disconnectCalendar(): Unit =
    awaitCall { disconnectCalendar(it) }

internal suspend fun CalendarApi.getCalendarSignUpUrl(): CalendarSignUpUrl =
    awaitCall { getCalendarSignUpUrl(it) }

internal suspend fun CalendarApi.getUserCalendarStatus(): UserCalendarStatus =
    awaitCall { getUserCalendarStatus(it) }

internal suspend fun CalendarApi.isImpersonateAccountExist(): Boolean =
    awaitCall { isImpersonateAccountExist(it) }
