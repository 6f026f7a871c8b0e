/*
 * Checks shouldOverrideUrlLoading against a one-host allow list. false means the web view loads
 * the link itself; true means it is taken away from the web view. A URL matching the given path is
 * also intercepted and switches on the loading indicator.
 */
package app.web.allowlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Which links the allow-listed web view loads itself, and which it hands on. */
@RunWith(RobolectricTestRunner.class)
public class AllowedHostsWebViewClientTest {

    /**
     * The host is given in mixed case, and the second argument is the path whose arrival is
     * intercepted.
     */
    private final AllowedHostsWebViewClient client =
            new AllowedHostsWebViewClient(Collections.singletonList("Example.com"), "/signup/done");

    @Test
    public void allowedHostsAndTheirSubdomainsLoadOthersAreBlocked() {
        // Matching ignores case and accepts subdomains, but a host that merely ends with the name,
        // without a dot before it, is blocked, and so is a non-http URL.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://example.com/form"));
        assertFalse(client.shouldOverrideUrlLoading(null, "https://a.EXAMPLE.com/form"));
        assertTrue(client.shouldOverrideUrlLoading(null, "https://badexample.com/form"));
        assertTrue(client.shouldOverrideUrlLoading(null, "about:blank"));
    }

    @Test
    public void aMatchedUrlIsInterceptedAndShowsLoading() {
        // The path matches case-insensitively with a query attached. The indicator is only set
        // after the main looper runs.
        assertTrue(client.shouldOverrideUrlLoading(null, "https://example.com/SIGNUP/done?x=1"));
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, client.getLoadingIndicator().getValue());
    }
}
