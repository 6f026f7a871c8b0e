/*
 * Tests AuthRepository against FakeServer: the build's environment values, the authorize URL and
 * its state check, the token exchange, and the stored user info. It also covers
 * AuthCodeInterceptor's handling of the redirect back into the app. Suspend calls are run with
 * runBlocking, and results posted to LiveData are polled while idling the main looper.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.auth.Token;
import app.auth.UserInfo;
import auth.login.AuthCodeInterceptor;
import errors.PageError;
import audio.TokenMapper;
import com.google.gson.Gson;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import net.evvotec.anymeeting.AppBuildInfo;
import net.evvotec.anymeeting.BuildEnvironment;
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi;
import net.evvotec.anymeeting.data.datasource.rest.FirebirdHostApi;
import net.evvotec.anymeeting.data.datasource.rest.StsApi;
import network.RetrofitServiceFactory;
import okhttp3.HttpUrl;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import result.Outcome;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import storage.PreferenceStore;

/** The build's environment hosts and the STS sign-in steps of AuthRepository. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private final FakeServer server = new FakeServer();
    private AuthRepository repository;

    @Before
    public void setUp() {
        // Every service goes through the fake server's client, so each request is answered by
        // FakeServer and recorded in server.calls.
        RetrofitServiceFactory services = new RetrofitServiceFactory(
                new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()), server.client());
        Gson gson = new Gson();
        repository = new AuthRepository(
                services.createService(StsApi.class, AppBuildInfo.INSTANCE.stsBaseUrl(), null),
                services.createService(FirebirdApi.class, AppBuildInfo.INSTANCE.firebirdBaseUrl(), null),
                services.createService(FirebirdHostApi.class, AppBuildInfo.INSTANCE.firebirdBaseUrl(), null),
                new PreferenceStore(RuntimeEnvironment.getApplication(), gson, "PREF_USER"),
                new PreferenceStore(RuntimeEnvironment.getApplication(), gson, "PREF_MEETING"),
                new TokenMapper());
    }

    /**
     * Runs one suspend function to completion on the test thread, handing it runBlocking's
     * continuation.
     */
    private static <T> T await(kotlin.jvm.functions.Function1<kotlin.coroutines.Continuation<? super T>, Object> call)
            throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
    }

    @Test
    public void buildPointsAtTheProductionHostsOfItsFlavor() {
        // These values depend on the build flavor the tests run against.
        assertEquals(AppBuildInfo.Analytics.PUB, AppBuildInfo.INSTANCE.getAnalytics());
        assertEquals(BuildEnvironment.PROD, AppBuildInfo.INSTANCE.getEnvironment());
        assertEquals("https://meeting.meetings.example", AppBuildInfo.INSTANCE.firebirdBaseUrl());
        assertEquals("https://meeting.meetings.example", AppBuildInfo.AnalyticsHolder.INSTANCE.getHost());
    }

    @Test
    public void authorizeUrlGoesToTheStsWithAStateTheCodeExchangeMustMatch() throws Exception {
        // The repository remembers the state it put into the URL; the token exchange below is
        // checked against it.
        HttpUrl url = HttpUrl.get(this.<String>await(c -> repository.buildAuthorizeUrl("user@meetings.example", c)));

        assertEquals("sts.meetings.example", url.host());
        assertEquals("/connect/authorize", url.encodedPath());
        assertEquals("code", url.queryParameter("response_type"));
        assertEquals(repository.getRedirectUri(), url.queryParameter("redirect_uri"));
        assertEquals("user@meetings.example", url.queryParameter("login_hint"));

        // A state that doesn't match throws IllegalStateException before any request, so the
        // server has recorded nothing.
        try {
            this.<Token>await(c -> repository.getSTSToken("code-1", "another state", c));
            fail("a code with a foreign state was exchanged");
        } catch (IllegalStateException expected) {
            assertTrue(server.calls.isEmpty());
        }

        server.answer("/connect/token", 200, "{\"access_token\":\"sts-1\",\"id_token\":\"id-1\",\"expires_in\":60}");
        Token token = this.<Token>await(c -> repository.getSTSToken("code-1", url.queryParameter("state"), c));
        assertEquals("sts-1", token.getAccessToken());
        assertEquals("id-1", token.getIdToken());
        // The token type comes from the mapping, not from the server's answer.
        assertEquals("scope.sts", token.getTokenType());
        // The code is sent form-encoded with grant_type=authorization_code.
        assertTrue(server.calls.get(0).contains("grant_type=authorization_code&code=code-1"));
    }

    @Test
    public void userInfoIsKeptWithTheMeetingLinkOnTheMeetingHost() throws Exception {
        // Two answers, one for the host record and one for its feature list.
        server.answer("/api/host", 200, "{\"name\":\"Ann\",\"email\":\"ann@meetings.example\",\"shortcutURL\":\"ann\"}")
                .answer("/api/host/feature-list", 200, "{\"data\":{\"calendarIntegration\":\"enabled\"}}");

        UserInfo info = this.<UserInfo>await(c -> repository.getUserInfo("api-1", c));

        // A GET leaves the body empty, so the entry "/api/host  Bearer api-1" splits into path,
        // empty body and header; index 2 is the header.
        assertEquals("Bearer api-1", server.calls.get(0).split(" ", 3)[2]);
        // The meeting URL is the meeting base URL followed by the shortcutURL from the answer.
        assertEquals("https://meeting.meetings.example/ann", info.getMeetingUrl());
        assertTrue(info.getHasCalendarIntegration());
        assertEquals(info, repository.getStoredSession());
        // The email comparison ignores case.
        assertTrue(repository.isLoggedInAs("ANN@meetings.example"));
        assertFalse(repository.isLoggedInAs("bob@meetings.example"));
    }

    /**
     * Polls the auth result up to 100 times at 20 ms, then resets it to null, so the next call
     * waits for a fresh result instead of seeing this one.
     */
    private static Outcome<AuthCodeInterceptor.AuthCodeData> next(AuthCodeInterceptor client) throws InterruptedException {
        for (int i = 0; i < 100 && client.getAuthResult().getValue() == null; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        Outcome<AuthCodeInterceptor.AuthCodeData> outcome = client.getAuthResult().getValue();
        client.getAuthResult().setValue(null);
        return outcome;
    }

    @Test
    public void theRedirectToTheAppMustCarryCodeAndState() throws Exception {
        AuthCodeInterceptor client = new AuthCodeInterceptor(repository.getRedirectUri(), kotlinx.coroutines.GlobalScope.INSTANCE);
        // Any URL that isn't the redirect loads normally and posts no result.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://sts.meetings.example/connect/authorize"));
        assertNull(client.getAuthResult().getValue());

        // The redirect is taken even without a state, but the result is an UNKNOWN page error.
        assertTrue(client.shouldOverrideUrlLoading(null, "exampleapp://ststoken?code=c-1"));
        assertEquals(PageError.PageErrorType.UNKNOWN, ((PageError) next(client).getError()).getType());

        // The scheme matches regardless of case; with both code and state present the result
        // carries them.
        assertTrue(client.shouldOverrideUrlLoading(null, "ExampleApp://ststoken?code=c-1&state=s-1"));
        assertEquals(new AuthCodeInterceptor.AuthCodeData("c-1", "s-1"), next(client).getValue());
    }
}
