/*
 * Retrofit interface for the user's calendar connection under /api/v1/connection: its status,
 * sign-up URL, removal and an impersonation variant. Every method takes a Continuation, so
 * Retrofit runs it as a suspending call and resumes with the decoded body type.
 */
package net.evvotec.anymeeting.data.datasource.rest;

import app.domain.calendar.CalendarSignUpUrl;
import app.domain.calendar.ConnectImpersonateRequest;
import app.domain.calendar.UserCalendarStatus;

import kotlin.Unit;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;

import kotlin.coroutines.Continuation;

public interface CalendarApi {
    @POST("/api/v1/connection/impersonate")
    Object connectImpersonateAccount(@Body ConnectImpersonateRequest connectImpersonateRequest, Continuation<? super UserCalendarStatus> continuation);

    /**
     * Unit result: the caller learns only whether the DELETE succeeded or threw.
     */
    @DELETE("/api/v1/connection")
    Object disconnectCalendar(Continuation<? super Unit> continuation);

    @GET("/api/v1/connection/url")
    Object getCalendarSignUpUrl(Continuation<? super CalendarSignUpUrl> continuation);

    @GET("/api/v1/connection")
    Object getUserCalendarStatus(Continuation<? super UserCalendarStatus> continuation);

    @GET("/api/v1/connection/impersonate")
    Object isImpersonateAccountExist(Continuation<? super Boolean> continuation);
}
