/*
 * Retrofit endpoints for the user's calendar connection, written in coroutine style with a
 * trailing Continuation and an Object return. The one path /api/v1/connection reads status on GET,
 * confirms sign-up on POST and disconnects on DELETE. The leading slash resolves each path from
 * the host root of the base URL.
 */
package net.evvotec.calendar.data.datasource.rest;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;

import app.calendar2.CalendarSignUpConfirmation;
import app.calendar2.CalendarSignUpUrl;
import app.calendar2.ConnectImpersonateRequest;
import app.calendar2.UserCalendarStatus;

public interface CalendarApi {

    @GET("/api/v1/connection")
    Object getUserCalendarStatus(Continuation<? super UserCalendarStatus> continuation);

    @GET("/api/v1/connection/url")
    Object getCalendarSignUpUrl(Continuation<? super CalendarSignUpUrl> continuation);

    @POST("/api/v1/connection")
    Object confirmSignUp(@Body CalendarSignUpConfirmation confirmation, Continuation<? super Unit> continuation);

    /**
     * Answers with a Boolean, and the POST below connects that account and returns the new status.
     */
    @GET("/api/v1/connection/impersonate")
    Object isImpersonateAccountExist(Continuation<? super Boolean> continuation);

    @POST("/api/v1/connection/impersonate")
    Object connectImpersonateAccount(@Body ConnectImpersonateRequest request, Continuation<? super UserCalendarStatus> continuation);

    @DELETE("/api/v1/connection")
    Object disconnectCalendar(Continuation<? super Unit> continuation);
}
