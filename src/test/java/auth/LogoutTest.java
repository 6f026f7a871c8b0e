package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import app.logout.PerformLogoutUseCase;
import audio.TokenMapper;
import com.google.gson.Gson;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import net.evvotec.anymeeting.AppBuildInfo;
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi;
import net.evvotec.anymeeting.data.datasource.rest.FirebirdHostApi;
import net.evvotec.anymeeting.data.datasource.rest.StsApi;
import network.RetrofitServiceFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import storage.AccountTokenStore;
import storage.PreferenceStore;

/** Logout: the local account, tokens and session go first, then the STS session is ended. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutClearsLocalStateAndThenRevokesTheStsSession() throws Exception {
        FakeServer server = new FakeServer()
                .answer("/connect/revocation", 200, "{}")
                .answer("/connect/endsession", 200, "{}");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        accountManager.addAccountExplicitly(
                new Account("user@meetings.example", AppBuildInfo.ACCOUNT_TYPE), null, null);
        TokenMapper mapper = new TokenMapper();
        AccountTokenStore store = new AccountTokenStore(accountManager, mapper);
        store.save(new AccessTokenHolder("scope.sts", "sts-1", "refresh-1", "id-1",
                System.currentTimeMillis() + 3_600_000L, false));
        Gson gson = new Gson();
        PreferenceStore session = new PreferenceStore(RuntimeEnvironment.getApplication(), gson, "PREF_USER");
        session.putString("user", "user@meetings.example");
        RetrofitServiceFactory services = new RetrofitServiceFactory(
                new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()), server.client());
        AuthRepository auth = new AuthRepository(
                services.createService(StsApi.class, AppBuildInfo.INSTANCE.stsBaseUrl(), null),
                services.createService(FirebirdApi.class, AppBuildInfo.INSTANCE.firebirdBaseUrl(), null),
                services.createService(FirebirdHostApi.class, AppBuildInfo.INSTANCE.firebirdBaseUrl(), null),
                session,
                new PreferenceStore(RuntimeEnvironment.getApplication(), gson, "PREF_MEETING"),
                mapper);
        PerformLogoutUseCase logout =
                new PerformLogoutUseCase(new AccountRepository(accountManager, store, mapper), auth);

        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> logout.invoke(continuation));

        assertEquals(0, accountManager.getAccountsByType(AppBuildInfo.ACCOUNT_TYPE).length);
        assertNull(store.load("scope.sts"));
        assertNull(session.getString("user", null));
        // The server calls run on their own scope after the local state is gone.
        for (int i = 0; i < 100 && server.calls.size() < 2; i++) Thread.sleep(20);
        assertEquals(2, server.calls.size());
        assertTrue(server.calls.get(0).startsWith("/connect/revocation token=refresh-1"));
        assertTrue(server.calls.get(1).startsWith("/connect/endsession"));
    }
}
