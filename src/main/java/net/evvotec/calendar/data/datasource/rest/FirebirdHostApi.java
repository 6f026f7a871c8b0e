/*
 * Retrofit coroutine-style endpoints for a host's account and meetings: user info and features,
 * the active meeting, meeting detail by code, ending a meeting, starting one with parameters, and
 * listing scheduled meetings in a time window. Unlike FirebirdApi, no method here takes an
 * Authorization header.
 */
package net.evvotec.calendar.data.datasource.rest;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import meeting3.UserFeatureList;
import meeting3.MeetingInfo;
import meeting3.MeetingParamsRequest;
import meeting3.MeetingParamsResponse;
import meeting3.ResultWithCode;
import meeting3.ScheduledMeeting;
import meeting3.UserInfo;

public interface FirebirdHostApi {
    @GET("/api/host")
    Object getUserInfo(Continuation<? super UserInfo> continuation);

    @GET("/api/host/feature-list")
    Object getUserFeatureList(Continuation<? super ResultWithCode<UserFeatureList>> continuation);

    @GET("/api/host/meetings/active")
    Object getActiveMeeting(Continuation<? super ResultWithCode<MeetingInfo>> continuation);

    @GET("/api/meetings/{meetingCode}/detail")
    Object getMeetingInfo(@Path("meetingCode") String meetingCode, Continuation<? super ResultWithCode<MeetingInfo>> continuation);

    /**
     * Sends sessionId and statusId as form fields in the POST body, with meetingCode substituted
     * into the path.
     */
    @FormUrlEncoded
    @POST("/api/meetings/{meetingCode}")
    Object endMeeting(@Path("meetingCode") String meetingCode,
                      @Field("sessionId") int sessionId,
                      @Field("statusId") int statusId,
                      Continuation<? super Unit> continuation);

    /**
     * The request object is serialized by the converter that the Retrofit instance was built with.
     */
    @PUT("/api/host/meetings")
    Object meetingStartWithParams(@Body MeetingParamsRequest meetingParamsRequest,
                                  Continuation<? super ResultWithCode<MeetingParamsResponse>> continuation);

    /**
     * startFrom and startTo become the startsAfter and startsBefore query parameters, and Retrofit
     * omits any such parameter whose value is null.
     */
    @GET("/api/host/meetings/scheduled")
    Object getScheduledMeetings(@Query("startsAfter") String startFrom,
                                @Query("startsBefore") String startTo,
                                Continuation<? super ResultWithCode<List<ScheduledMeeting>>> continuation);
}
