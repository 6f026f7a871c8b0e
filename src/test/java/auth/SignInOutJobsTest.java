/*
 * Runs the app's sign-in, system add-account, token refresh, revoked-session and sign-out flows in
 * Robolectric against the servers that StandIns starts. It checks the accounts in AccountManager,
 * the tokens in the app's own TokenStore and the navigation destination. signIn drives the login
 * view model until the identity page loads. It then posts that page's form with its own HTTP
 * client and hands the 302 redirect back to the WebViewClient. expire re-saves a stored token with
 * expire date 0, so the next host call has to refresh it. The static until helper polls while
 * running the main looper, and the other test classes reuse it.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import app.settings.ui2.SettingsViewModel;
import authenticator.AccountAuthenticatorImpl;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.necam.mobilemeetings.R;
import extensions.ViewModelFactory;
import java.lang.reflect.Field;
import java.util.function.Supplier;
import javax.inject.Provider;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import net.evvotec.anymeeting.AppBuildInfo;
import net.evvotec.anymeeting.MeetingApp;
import net.evvotec.anymeeting.ui.MainActivity;
import net.evvotec.anymeeting.ui.features.accountmanager.AccountManagerLoginActivity;
import net.evvotec.anymeeting.ui.features.login.LoginViewModel;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.StandIns;
import standin.World;
import storage.TokenStore;

/** Sign in, add account, token refresh and sign out, as the app runs them against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInOutJobsTest {

    /**
     * Redirects are not followed, so the form post's 302 and its Location header stay visible;
     * also used to probe the token endpoint.
     */
    private static final OkHttpClient PAGE = new OkHttpClient.Builder().followRedirects(false).build();
    /**
     * The Robolectric application's AccountManager, where signed-in accounts are checked.
     */
    private final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
    /**
     * Set before each test to the TokenStore instance the app itself uses.
     */
    private TokenStore tokens;

    @BeforeClass
    public static void servers() {
        StandIns.startIfNeeded();
    }

    /** The app's own token store (its cache is what the app reads). */
    @Before
    @SuppressWarnings("unchecked")
    public void appTokens() throws Exception {
        // Reflection reads the component's private tokenStoreProvider field, so the test shares
        // the app's TokenStore and its cache; renaming that field makes getDeclaredField throw
        // NoSuchFieldException.
        Object component = MeetingApp.Companion.appComponent();
        Field store = component.getClass().getDeclaredField("tokenStoreProvider");
        store.setAccessible(true);
        tokens = ((Provider<TokenStore>) store.get(component)).get();
    }

    /** Runs the main looper until the value is there (not null, not false); other tests wait with it too. */
    public static <T> T until(Supplier<T> value) throws InterruptedException {
        // Up to 400 rounds of 50 ms sleep, about 20 s, then AssertionError. The looper is idled
        // before each read so posted work is done. null and Boolean.FALSE count as not there, so a
        // Boolean supplier works as a condition; any other value, Boolean.TRUE included, is
        // returned.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Calls a suspend function from Java: call receives the continuation, and runBlocking blocks
     * the test thread until it completes and returns its result.
     */
    private static <T> T await(Function1<kotlin.coroutines.Continuation<? super T>, Object> call)
            throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
    }

    /** The e-mail step, then the identity server's page in the web view: its form sent, its redirect to the client. */
    private static void signIn(Activity activity, String email, String password) throws Exception {
        // The cast is needed because ViewModelProvider takes a ViewModelStoreOwner, and both
        // MainActivity and AccountManagerLoginActivity reach this method as a plain Activity.
        LoginViewModel login = new ViewModelProvider((androidx.activity.ComponentActivity) activity,
                ViewModelFactory.INSTANCE).get(LoginViewModel.class);
        login.onEmailChanged(email);
        login.onContinueButtonClick();
        WebView web = activity.findViewById(R.id.webView);
        // Waits for the WebView's first loaded URL; HttpUrl.get throws on a URL it cannot parse.
        HttpUrl page = HttpUrl.get(until(() -> shadowOf(web).getLastLoadedUrl()));
        FormBody.Builder form = new FormBody.Builder().add("email", email).add("password", password);
        // Copies each query parameter of the loaded page into the form, so a page at ?a=1&b=2 is
        // posted with email, password, a=1 and b=2.
        for (String name : page.queryParameterNames()) form.add(name, page.queryParameter(name));
        try (Response sent = PAGE.newCall(new Request.Builder().url(page).post(form.build()).build()).execute()) {
            // A 302 means the server accepted the credentials. shouldOverrideUrlLoading must
            // return true, meaning the app takes the redirect itself to finish signing in.
            assertEquals(302, sent.code());
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sent.header("Location")));
        }
    }

    private MainActivity signedInAs(String email, String password) throws Exception {
        // setup() takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.startBtn).performClick();
        // Lets the navigation that the start button triggers finish before signIn looks up the
        // login view model and web view.
        shadowOf(Looper.getMainLooper()).idle();
        signIn(main, email, password);
        // The sign-in counts as done only once navigation reaches mainContentFragment.
        until(() -> Navigation.findNavController(main, R.id.navHostFragment).getCurrentDestination().getId()
                == R.id.mainContentFragment);
        return main;
    }

    @Test
    public void loginStoresTheHostsAccountAndTokensAndOpensHome() throws Exception {
        signedInAs("alice@meetings.example", "alice-pass");

        // The account is named by the profile's display name, not by the e-mail used to sign in.
        assertEquals("Alice Archer", accounts.getAccountsByType(AppBuildInfo.ACCOUNT_TYPE)[0].name);
        assertNotNull(tokens.load("scope.sts").getRefreshToken());
        assertNotNull(tokens.load("scope.firebird"));
    }

    @Test
    public void anUnreachablePageIsToldAndTriedAgainFromTheEmailStep() throws Exception {
        // Fakes a host lookup failure by calling the client's callbacks in a page load's order:
        // started, error, finished.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.startBtn).performClick();
        ((android.widget.EditText) until(() -> main.findViewById(R.id.emailEditText))).setText("alice@meetings.example");
        main.findViewById(R.id.buttonNext).performClick();
        WebView web = main.findViewById(R.id.webView);
        String page = until(() -> shadowOf(web).getLastLoadedUrl());

        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, page, null);
        client.onReceivedError(web, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "down", page);
        client.onPageFinished(web, page);
        until(() -> "No internet connection".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        main.getOnBackPressedDispatcher().onBackPressed();
        // Going back to the e-mail step leaves the web view's last URL empty; the next tap loads
        // the authorize page again.
        until(() -> "".equals(shadowOf(web).getLastLoadedUrl()));
        main.findViewById(R.id.buttonNext).performClick();
        until(() -> shadowOf(web).getLastLoadedUrl().contains("/connect/authorize"));
    }

    @Test
    public void addAccountFromTheSystemSignsInAndAnswersTheSystem() throws Exception {
        // One-element array, so the anonymous stub can hand the result bundle back to the test.
        Bundle[] answer = new Bundle[1];
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle result) { answer[0] = result; }
            @Override public void onRequestContinued() {}
            @Override public void onError(int code, String message) {}
        });
        // addAccount answers with a bundle holding the login screen's Intent under KEY_INTENT, and
        // the activity is built from that Intent as the system would start it.
        Intent screen = new AccountAuthenticatorImpl(RuntimeEnvironment.getApplication())
                .addAccount(response, AppBuildInfo.ACCOUNT_TYPE, null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        AccountManagerLoginActivity activity =
                Robolectric.buildActivity(AccountManagerLoginActivity.class, screen).setup().get();
        assertEquals(R.id.loginFragment,
                Navigation.findNavController(activity, R.id.navHostFragment).getCurrentDestination().getId());

        signIn(activity, "bob@meetings.example", "bob-pass");

        // The activity finishes only after signing in; the answer bundle is read after that.
        until(activity::isFinishing);
        assertEquals("Bob Baker", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("Bob Baker", accounts.getAccountsByType(AppBuildInfo.ACCOUNT_TYPE)[0].name);
    }

    /**
     * Re-saves the scope's token with expire date 0. A null refreshToken keeps the stored one, and
     * any other value replaces it, as with "unknown". The scope must already have a stored token,
     * or token.getAccessToken() fails.
     */
    private void expire(String scope, String refreshToken) {
        AccessTokenHolder token = tokens.load(scope);
        tokens.save(new AccessTokenHolder(scope, token.getAccessToken(),
                refreshToken != null ? refreshToken : token.getRefreshToken(), token.getIdToken(), 0, false));
    }

    @Test
    public void expiredTokensAreRefreshedForAHostCall() throws Exception {
        MainActivity main = signedInAs("carol@meetings.example", "carol-pass");
        // Kept to show that the refresh issued a different access token.
        String api = tokens.load("scope.firebird").getAccessToken();
        expire("scope.sts", null);
        expire("scope.firebird", null);
        SettingsViewModel settings = new ViewModelProvider(main, ViewModelFactory.INSTANCE).get(SettingsViewModel.class);

        assertEquals("carol@meetings.example", this.<app.auth.UserInfo>await(
                c -> settings.getProfileInteractor$app().loadUserInfo(c)).getEmail());
        assertNotEquals(api, tokens.load("scope.firebird").getAccessToken());
        // The stored expiry is compared with System.currentTimeMillis(), so a refreshed token must
        // expire later than now in milliseconds.
        assertTrue(tokens.load("scope.firebird").getExpireDate() > System.currentTimeMillis());
    }

    @Test
    public void anUnknownRefreshTokenDropsTheTokensAndAsksToSignIn() throws Exception {
        // On the Settings tab, which asks to sign in as soon as the server refuses the session (the
        // Home tab's calendar asks on its next load, whose time the test does not set).
        MainActivity main = settingsOf("carol@meetings.example", "carol-pass", "Carol Clark");
        // Only the refresh token is swapped for one the server does not know, so the refresh of
        // these expired tokens is refused.
        expire("scope.sts", "unknown");
        expire("scope.firebird", null);
        SettingsViewModel settings = new ViewModelProvider(main, ViewModelFactory.INSTANCE).get(SettingsViewModel.class);

        // Its result is ignored: the call only makes the app try the refused refresh.
        await(c -> settings.getProfileInteractor$app().getMeetingJoinData(c));

        assertNull(tokens.load("scope.sts"));
        assertNull(tokens.load("scope.firebird"));
        // Signed out: back on the start screen, whose Start meeting asks for the e-mail again.
        until(() -> Navigation.findNavController(main, R.id.navHostFragment).getCurrentDestination().getId()
                == R.id.startFragment);
        // Besides the tokens, the account itself is removed.
        assertEquals(0, accounts.getAccountsByType(AppBuildInfo.ACCOUNT_TYPE).length);
    }

    /** Signed in, on the Settings tab once it shows the profile's name. */
    private MainActivity settingsOf(String email, String password, String name) throws Exception {
        // Selects the Settings tab, then waits until its name view exists and shows the expected
        // name; the null check comes first because the view is absent until the fragment inflates.
        MainActivity main = signedInAs(email, password);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottomNavigation))
                .setSelectedItemId(R.id.nav_settings);
        until(() -> main.findViewById(R.id.name) != null
                && name.contentEquals(((TextView) main.findViewById(R.id.name)).getText()));
        return main;
    }

    @Test
    public void settingsShowTheHostsProfileAndOpenTheLicence() throws Exception {
        MainActivity main = settingsOf("alice@meetings.example", "alice-pass", "Alice Archer");
        assertEquals("https://meeting.meetings.example/alice", ((TextView) main.findViewById(R.id.meetingUrl)).getText().toString());
        assertEquals("Dial-in: +1 800 555 0100, PIN 1111", ((TextView) main.findViewById(R.id.phone)).getText().toString());
        assertTrue(main.findViewById(R.id.signOutLabel).isShown());
        assertFalse(main.findViewById(R.id.appbar).isShown());
        // Once the calendar status is in, nothing loads and no spinner shows.
        SettingsViewModel settings = new ViewModelProvider(androidx.fragment.app.FragmentManager.findFragment(
                main.findViewById(R.id.progressBar)), ViewModelFactory.INSTANCE).get(SettingsViewModel.class);
        // Waits until the calendar status has a value and loading is false before the spinner
        // check.
        until(() -> settings.getCalendarLiveData$app().getValue() != null && !settings.getLoading().getValue());
        assertFalse(main.findViewById(R.id.progressBar).isShown());
        main.findViewById(R.id.endUserLicense).performClick();
        // getNextStartedActivity consumes each started Intent; any that is not ACTION_VIEW is
        // skipped and the loop polls again.
        Intent page = until(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
        });
        assertEquals(main.getString(R.string.url_license_agreement), page.getDataString());
    }

    @Test
    public void aRevokedSessionDropsTheCachedProfileAndSignsOut() throws Exception {
        MainActivity main = settingsOf("carol@meetings.example", "carol-pass", "Carol Clark");
        SettingsViewModel settings = new ViewModelProvider(main, ViewModelFactory.INSTANCE).get(SettingsViewModel.class);

        // Revoked again until no token that the screens' first calls may still be storing outlives it.
        until(() -> {
            // Each round re-expires both tokens and calls loadUserInfo again, stopping once it
            // returns null. InterruptedException is rethrown as AssertionError because a Supplier
            // cannot throw checked exceptions.
            expire("scope.sts", "unknown");
            expire("scope.firebird", null);
            try {
                return await(c -> settings.getProfileInteractor$app().loadUserInfo(c)) == null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        // A revoked session ends on the start screen with no account left.
        until(() -> Navigation.findNavController(main, R.id.navHostFragment).getCurrentDestination().getId()
                == R.id.startFragment);
        assertEquals(0, accounts.getAccountsByType(AppBuildInfo.ACCOUNT_TYPE).length);
    }

    @Test
    public void signOutRevokesEndsTheSessionAndRemovesTheAccount() throws Exception {
        MainActivity main = signedInAs("alice@meetings.example", "alice-pass");
        // Kept from before logout, to try it against the token endpoint afterwards.
        String refresh = tokens.load("scope.sts").getRefreshToken();
        SettingsViewModel settings = new ViewModelProvider(main, ViewModelFactory.INSTANCE).get(SettingsViewModel.class);

        // Logout runs to completion here before the account and token checks.
        await(c -> settings.getSettingsInteractor$app().logout(c));

        assertEquals(0, accounts.getAccountsByType(AppBuildInfo.ACCOUNT_TYPE).length);
        assertNull(tokens.load("scope.sts"));
        assertFalse(new ViewModelProvider(main, ViewModelFactory.INSTANCE).get(LoginViewModel.class).isSsoAvailable());
        // Start meeting asks for the e-mail again rather than going on as the one signed out.
        Navigation.findNavController(main, R.id.navHostFragment).navigate(R.id.action_global_logout);
        // Waits until the start button exists after the logout navigation, then taps it.
        until(() -> main.<android.view.View>findViewById(R.id.startBtn)).performClick();
        until(() -> main.findViewById(R.id.emailEditText) != null && main.findViewById(R.id.emailEditText).isShown());
        assertEquals(R.id.loginFragment,
                Navigation.findNavController(main, R.id.navHostFragment).getCurrentDestination().getId());
        // The identity server no longer takes the refresh token (revoked after the local sign-out).
        Request refreshing = new Request.Builder().url(AppBuildInfo.INSTANCE.stsBaseUrl() + "/connect/token")
                .header("Authorization", okhttp3.Credentials.basic("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"))
                .post(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refresh).build())
                .build();
        // Retried because the revocation may land after logout returns; a 400 from the token
        // endpoint means the refresh token is refused. IOException becomes AssertionError, since
        // the Supplier cannot throw it.
        until(() -> {
            try (Response answer = PAGE.newCall(refreshing).execute()) {
                return answer.code() == 400;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aCalendarDisconnectedInSettingsLeavesHomeAskingToConnectIt() throws Exception {
        // The account's calendar is saved here and restored in finally, because disconnecting it
        // changes the shared World state other tests read.
        World.Account alice = World.get().accounts.stream()
                .filter(a -> a.email.equals("alice@meetings.example")).findFirst().get();
        World.Calendar calendar = alice.calendar;
        try {
            MainActivity main = signedInAs("alice@meetings.example", "alice-pass");
            // Home lists the connected calendar (its meetings, or placeholders on the test clock's day).
            until(() -> main.findViewById(R.id.placeholderText) != null || main.findViewById(R.id.meetingTitle) != null);
            BottomNavigationView tabs = main.findViewById(R.id.bottomNavigation);
            tabs.setSelectedItemId(R.id.nav_settings);
            CompoundButton connected = until(() -> main.findViewById(R.id.switchCalendar));
            until(connected::isChecked);
            connected.performClick();
            // button1 is the dialog's positive button, which confirms the disconnect.
            until(() -> ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
            until(() -> !connected.isChecked());

            tabs.setSelectedItemId(R.id.nav_home);
            // After the disconnect, Home shows the connect-calendar prompt instead of the list.
            until(() -> main.findViewById(R.id.connectCalendar) != null && main.findViewById(R.id.connectCalendar).isShown());
        } finally {
            alice.calendar = calendar;
        }
    }
}
