/*
 * Retrofit calls for the host feature list and user info, where each call supplies the
 * Authorization header value. Retrofit sends that string as given, so it must already include any
 * scheme prefix.
 */
package net.evvotec.calendar.data.datasource.rest;

import retrofit2.http.GET;
import retrofit2.http.Header;

import kotlin.coroutines.Continuation;

import meeting3.UserFeatureList;
import meeting3.ResultWithCode;
import meeting3.UserInfo;

public interface FirebirdApi {

    @GET("/api/host/feature-list")
    Object getUserFeatureList(@Header("Authorization") String accessToken,
                              Continuation<? super ResultWithCode<UserFeatureList>> continuation);

    @GET("/api/host")
    Object getUserInfo(@Header("Authorization") String accessToken,
                       Continuation<? super UserInfo> continuation);
}
