package net.evvotec.anymeeting.data.datasource.rest;

import app.meeting4.AttendantInfo;
import app.meeting4.IsHostResponse;
import app.meeting4.MeetingInfo;
import app.meeting4.ResultWithCode;
import app.meeting4.UserFeatureList;
import app.meeting4.UserInfo;

import kotlin.Unit;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import kotlin.coroutines.Continuation;

/**
 * Retrofit interface for host actions: host login, starting, quick-starting, renaming and ending
 * meetings, and reading host info and feature lists. Each call suspends through its Continuation.
 * Unlike FirebirdApi, no method here takes an Authorization argument.
 */
public interface FirebirdHostApi {
    @POST("/api/meetings/{meetingCode}/attendees/hostlogin")
    @FormUrlEncoded
    Object addAttendee(@Path("meetingCode") String meetingCode, @Field("name") String name, @Field("email") String email, Continuation<? super AttendantInfo> continuation);

    /**
     * Shares its path with setMeetingTitle; the two differ only in the form fields they send.
     */
    @POST("/api/meetings/{meetingCode}")
    @FormUrlEncoded
    Object endMeeting(@Path("meetingCode") String meetingCode, @Field("sessionId") int sessionId, @Field("statusId") int statusId, Continuation<? super Unit> continuation);

    @GET("/api/host/meetings/active")
    Object getActiveMeeting(Continuation<? super ResultWithCode<MeetingInfo>> continuation);

    @GET("/api/meetings/{meetingCode}/host")
    Object getIsHost(@Path("meetingCode") String meetingCode, Continuation<? super ResultWithCode<IsHostResponse>> continuation);

    @GET("/api/meetings/{meetingCode}/detail")
    Object getMeetingInfo(@Path("meetingCode") String meetingCode, Continuation<? super ResultWithCode<MeetingInfo>> continuation);

    @GET("/api/host/feature-list")
    Object getUserFeatureList(Continuation<? super ResultWithCode<UserFeatureList>> continuation);

    @GET("/api/host")
    Object getUserInfo(Continuation<? super UserInfo> continuation);

    /**
     * Takes no arguments; the response wraps a String in ResultWithCode.
     */
    @POST("/api/host/meetings")
    Object meetingQuickStart(Continuation<? super ResultWithCode<String>> continuation);

    @POST("/api/host/meetings/{meetingCode}")
    Object meetingStart(@Path("meetingCode") String meetingCode, Continuation<? super Unit> continuation);

    /**
     * meetingCode is sent twice, in the path and as a form field, through two separate parameters.
     */
    @POST("/api/meetings/{meetingCode}")
    @FormUrlEncoded
    Object setMeetingTitle(@Path("meetingCode") String meetingCode, @Field("meetingCode") String meetingCodeValue, @Field("title") String title, Continuation<? super Unit> continuation);
}
