/*
 * Checks that the notes web view loads its page when attached, hands over the notes data once the
 * page has finished loading, and reloads once the network comes back after a failed load. The
 * page's load, error and finish events are driven by hand through the view's own WebViewClient,
 * taken from Robolectric's shadow.
 */
package net.evvotec.anymeeting.ui.features.meeting.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import app.firebase.FirebaseInfo;
import java.util.LinkedHashMap;
import java.util.Map;
import net.evvotec.anymeeting.ui.features.meeting.notes.view.NotesWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

/** The notes page (job 26): the firebase-info reaches the page once it has loaded; a page lost with the network reloads when it returns. */
@RunWith(RobolectricTestRunner.class)
public class NotesWebViewTest {

    @Test
    public void pageGetsTheCredentialsAndReloadsWhenTheNetworkReturns() {
        Application app = RuntimeEnvironment.getApplication();
        // Built with an empty attribute set and placed in a plain activity, so the view runs its
        // own setup and starts loading.
        NotesWebView view = new NotesWebView(app, Robolectric.buildAttributeSet().build());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        ShadowWebView shadow = shadowOf((WebView) view);
        // The page URL is fixed and loads on creation, before any data is given.
        assertEquals("https://meeting.meetings.example/notes.html", shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        // A one-entry insertion-ordered map, so the object literal written into the script is
        // predictable.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("notesPath", "meetings/1");

        // The data is given before the page finishes, so the script must wait for onPageFinished
        // rather than run at once.
        view.initFirebase(new FirebaseInfo(data));
        client.onPageStarted(view, shadow.getLastLoadedUrl(), null);
        // A host-lookup error during the load is what marks the page as lost to the network.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadow.getLastLoadedUrl());
        // The finished event still delivers the data; the script starts by calling notes.init with
        // the map written as an object literal.
        client.onPageFinished(view, shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastEvaluatedJavascript(), shadow.getLastEvaluatedJavascript()
                .startsWith("try { notes.init({notesPath: 'meetings/1'}) }"));

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Every registered network callback is told a network is available, just as the system
        // would on reconnecting.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // The reload is posted to the main looper, so the looper is idled before counting; exactly
        // one reload is expected.
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadow.getReloadInvocations());
    }
}
