/*
 * Retrofit interface for meeting lookup, attendee login, token exchange, update checks and user
 * data. Form posts use @FormUrlEncoded with @Field keys exactly as the server names them. Each
 * method suspends through its Continuation and resumes with the decoded type. The two user
 * endpoints take the Authorization header as an argument.
 */
package net.evvotec.anymeeting.data.datasource.rest;

import app.meeting4.AccessToken;
import app.meeting4.AdStsInfo;
import app.meeting4.AttendantInfo;
import app.meeting4.MeetingInfo;
import app.meeting4.ResultWithCode;
import app.meeting4.UpdateInfo;
import app.meeting4.UserFeatureList;
import app.meeting4.UserInfo;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import kotlin.coroutines.Continuation;

public interface FirebirdApi {
    @POST("/api/meetings/{meetingCode}/attendees/login")
    @FormUrlEncoded
    Object addAttendee(@Path("meetingCode") String meetingCode, @Field("name") String name, @Field("email") String email, @Field("password") String password, Continuation<? super AttendantInfo> continuation);

    /**
     * Same path as addAttendee; the only difference is the form key, hashedPassword in place of
     * password.
     */
    @POST("/api/meetings/{meetingCode}/attendees/login")
    @FormUrlEncoded
    Object addAttendeeHashed(@Path("meetingCode") String meetingCode, @Field("name") String name, @Field("email") String email, @Field("hashedPassword") String hashedPassword, Continuation<? super AttendantInfo> continuation);

    /**
     * Sent as query parameters; isSfu is written as true or false.
     */
    @GET("/api/MobileVersion")
    Object checkUpdateIsMandatory(@Query("version") String version, @Query("reseller") String reseller, @Query("deviceOS") String deviceOs, @Query("isSfu") boolean isSfu, Continuation<? super UpdateInfo> continuation);

    /**
     * Overloaded with the next method: this one posts a user name and password to /usertoken,
     * while that one posts an sts_token to /ststoken, and both decode an AccessToken.
     */
    @POST("/usertoken")
    @FormUrlEncoded
    Object getApiToken(@Field("grant_type") String grantType, @Field("UserName") String userName, @Field("Password") String password, Continuation<? super AccessToken> continuation);

    @POST("/ststoken")
    @FormUrlEncoded
    Object getApiToken(@Field("grant_type") String grantType, @Field("sts_token") String stsToken, Continuation<? super AccessToken> continuation);

    /**
     * Wrapped in ResultWithCode, unlike getMeetingInfoByShortcutUrl and getUserInfo, which decode
     * their bodies directly.
     */
    @GET("/api/user/login-info")
    Object getLoginInfo(@Query("email") String email, Continuation<? super ResultWithCode<AdStsInfo>> continuation);

    @GET("/api/meetings/{meetingCode}/detail")
    Object getMeetingInfo(@Path("meetingCode") String meetingCode, Continuation<? super ResultWithCode<MeetingInfo>> continuation);

    @GET("/api/meetings/shortcutURL/{meetingShortcutURL}")
    Object getMeetingInfoByShortcutUrl(@Path("meetingShortcutURL") String meetingShortcutUrl, Continuation<? super MeetingInfo> continuation);

    /**
     * The caller supplies the complete Authorization header value.
     */
    @GET("/api/host/feature-list")
    Object getUserFeatureList(@Header("Authorization") String authorization, Continuation<? super ResultWithCode<UserFeatureList>> continuation);

    @GET("/api/host")
    Object getUserInfo(@Header("Authorization") String authorization, Continuation<? super UserInfo> continuation);
}
