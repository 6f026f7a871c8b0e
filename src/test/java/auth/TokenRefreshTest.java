/*
 * Tests RefreshTokenRepository2 and ApiTokenAuthInterceptor against a FakeServer instead of the
 * network. setUp adds an account, keeps tokens in an AccountTokenStore, and builds the
 * repository's FirebirdApi and StsApi services on the fake server's client, so every call is
 * recorded in server.calls. storeToken seeds tokens whose expiry is relative to now. Each test
 * then checks which calls were made and what the store holds afterwards. The last test places the
 * interceptor in front of a second FakeServer to check the retry after a 401.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import audio.TokenMapper;
import auth.interceptors.TokenData;
import interceptors.ApiTokenAuthInterceptor;
import java.util.Arrays;
import net.evvotec.anymeeting.AppBuildInfo;
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi;
import net.evvotec.anymeeting.data.datasource.rest.StsApi;
import network.RetrofitServiceFactory;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import storage.AccountTokenStore;

/** Token refresh rules of RefreshTokenRepository2 and the retry of the token interceptor. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;

    private final FakeServer server = new FakeServer();
    private AccountTokenStore store;
    private RefreshTokenRepository2 repository;

    @Before
    public void setUp() {
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        accountManager.addAccountExplicitly(
                new Account("user@meetings.example", AppBuildInfo.ACCOUNT_TYPE), null, null);
        TokenMapper mapper = new TokenMapper();
        store = new AccountTokenStore(accountManager, mapper);
        RetrofitServiceFactory services = new RetrofitServiceFactory(
                new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()), server.client());
        repository = new RefreshTokenRepository2(
                services.createService(FirebirdApi.class, AppBuildInfo.INSTANCE.firebirdBaseUrl(), null),
                services.createService(StsApi.class, AppBuildInfo.INSTANCE.stsBaseUrl(), null),
                store, mapper);
    }

    private void storeToken(String scope, String token, long expiresInMillis) {
        // The refresh token is derived from the access token; for example, "sts-1" gets
        // "refresh-sts-1", which expiredStsTokenIsRefreshedFirst expects in its form body. A
        // negative expiresInMillis stores a token that has already expired.
        store.save(new AccessTokenHolder(scope, token, "refresh-" + token, null,
                System.currentTimeMillis() + expiresInMillis, false));
    }

    @Test
    public void validTokenIsServedWithoutCallingTheServer() {
        storeToken("scope.firebird", "api-1", HOUR);

        assertEquals("api-1", repository.getApiToken("scope.firebird").getAccessToken());
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void expiredTokenIsExchangedWithTheStsTokenAndKept() {
        storeToken("scope.sts", "sts-1", HOUR);
        storeToken("scope.firebird", "api-1", -1);
        server.answer("/ststoken", 200, "{\"access_token\":\"api-2\",\"expires_in\":3600}");

        long before = System.currentTimeMillis();
        TokenData token = repository.getApiToken("scope.firebird");

        assertEquals("api-2", token.getAccessToken());
        assertEquals(1, server.calls.size());
        // The exchange sends the stored scope.sts access token as sts_token.
        assertTrue(server.calls.get(0).contains("sts_token=sts-1"));
        // Tokens over 10 minutes are taken as expiring 5 minutes early.
        long expires = store.load("scope.firebird").getExpireDate();
        // Worked example: expires_in 3600 s is 3,600,000 ms, and less 5 minutes (300,000 ms) that
        // is 3,300,000 ms. The bounds from before and after the call allow for the time the call
        // takes.
        assertTrue(expires >= before + 3_300_000L && expires <= System.currentTimeMillis() + 3_300_000L);
        // The second request is served from the store, so the call count stays at one.
        repository.getApiToken("scope.firebird");
        assertEquals(1, server.calls.size());
    }

    @Test
    public void expiredStsTokenIsRefreshedFirst() {
        // No scope.firebird token is stored and scope.sts has expired, so two calls are needed.
        storeToken("scope.sts", "sts-1", -1);
        server.answer("/connect/token", 200,
                        "{\"access_token\":\"sts-2\",\"refresh_token\":\"r-2\",\"expires_in\":3600}")
                .answer("/ststoken", 200, "{\"access_token\":\"api-3\",\"expires_in\":3600}");

        assertEquals("api-3", repository.getApiToken("scope.firebird").getAccessToken());
        // The scope.sts refresh must come first, using "refresh-sts-1". Only then is the exchange
        // made, with the new "sts-2".
        assertTrue(server.calls.get(0).startsWith("/connect/token grant_type=refresh_token&refresh_token=refresh-sts-1"));
        assertTrue(server.calls.get(1).contains("sts_token=sts-2"));
        // The refresh token returned by the server replaces the stored one.
        assertEquals("r-2", store.load("scope.sts").getRefreshToken());
    }

    @Test
    public void rejectedStsRefreshDropsTheStsToken() {
        storeToken("scope.sts", "sts-1", -1);
        server.answer("/connect/token", 400, "{}");

        // A 400 from the identity server yields no API token and deletes the scope.sts token from
        // the store.
        assertNull(repository.getApiToken("scope.firebird"));
        assertNull(store.load("scope.sts"));
    }

    @Test
    public void rejectedRequestIsRetriedOnceWithAFreshToken() throws Exception {
        storeToken("scope.sts", "sts-1", HOUR);
        storeToken("scope.firebird", "api-1", HOUR);
        // This server's answers are keyed by path and Authorization header, so the request with
        // api-1 gets a 401 and the one with api-2 succeeds.
        FakeServer api = new FakeServer()
                .answer("/api/host Bearer api-1", 401, "{}")
                .answer("/api/host Bearer api-2", 200, "{}");
        server.answer("/ststoken", 200, "{\"access_token\":\"api-2\",\"expires_in\":3600}");
        // The token interceptor comes first so that it sees the 401 from the fake server and can
        // repeat the request.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ApiTokenAuthInterceptor("scope.firebird", repository))
                .addInterceptor(api)
                .build();

        Response response = client.newCall(new Request.Builder()
                .url(AppBuildInfo.INSTANCE.firebirdBaseUrl() + "/api/host").build()).execute();

        assertEquals(200, response.code());
        // Exactly two calls reach the API: the original one with api-1, and a single retry with
        // api-2 obtained from the exchange.
        assertEquals(Arrays.asList("/api/host  Bearer api-1", "/api/host  Bearer api-2"), api.calls);
    }
}
