package net.evvotec.anymeeting.data.datasource.rest;

import app.meeting4.AccessToken;

import kotlin.Unit;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import kotlin.coroutines.Continuation;

/**
 * Retrofit interface for an OAuth 2.0 and OpenID Connect token service: code exchange, refresh,
 * revocation and session end. Paths have no leading slash, so Retrofit resolves them against the
 * base URL's path.
 */
public interface StsApi {
    @GET("connect/endsession")
    Object endSession(@Query("id_token_hint") String idTokenHint, Continuation<? super Unit> continuation);

    /**
     * Shares connect/token with refreshToken; grant_type and the code or refresh_token field tell
     * the two apart.
     */
    @POST("connect/token")
    @FormUrlEncoded
    Object getAccessToken(@Field("grant_type") String grantType, @Field("code") String code, @Field("redirect_uri") String redirectUri, @Field("scope") String scope, Continuation<? super AccessToken> continuation);

    @POST("connect/token")
    @FormUrlEncoded
    Object refreshToken(@Field("grant_type") String grantType, @Field("refresh_token") String refreshToken, @Field("redirect_uri") String redirectUri, @Field("scope") String scope, Continuation<? super AccessToken> continuation);

    @POST("connect/revocation")
    @FormUrlEncoded
    Object revokeToken(@Field("token") String token, @Field("token_type_hint") String tokenTypeHint, Continuation<? super Unit> continuation);
}
