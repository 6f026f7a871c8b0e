/*
 * Builds a real JanusServerConnection over unconnected sockets and checks which of four remote
 * streams reach the connections LiveData. setUp enables videos 3, 7 and 9. Each test then sets a
 * selection or a pause and calls shown(), which feeds in all four streams and reads what the grid
 * gets after the main looper idles.
 */
package janus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import app.belmevan.BelmeVanServerConnection;
import app.belmevan.BelmeVanWebSocket;
import app.call.model.ConnectionInfo;
import app.janus.JanusMessageBuilder;
import app.janus.RtcStatsMapper;
import app.janus.model.ConnectionState;
import app.webrtc.ForwardingVideoSink;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import net.evvotec.anymeeting.janus.janus.rtc.RtcConnectionFactory;
import okhttp3.OkHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.EglBase;

/** Which incoming videos the grid gets: a paused list none, a selected video only itself, else the enabled ones. */
@RunWith(RobolectricTestRunner.class)
public class JanusServerConnectionTest {

    private JanusServerConnection connection;
    /**
     * Ids 3, 7, 9 and 11; 11 is never enabled, so it shows whether the enabled filter applies.
     */
    private final List<ConnectionInfo> streams = Arrays.asList(stream(3L), stream(7L), stream(9L), stream(11L));

    private static ConnectionInfo stream(long id) {
        return new ConnectionInfo(id, id, false, new ForwardingVideoSink(), ConnectionState.CONNECTED, true, true,
                null, null, false, false, null, null, false);
    }

    @Before
    public void setUp() throws InterruptedException {
        Gson gson = new Gson();
        Context context = RuntimeEnvironment.getApplication();
        BelmeVanServerConnection stats = new BelmeVanServerConnection(Dispatchers.getUnconfined(),
                new JanusMessageBuilder(gson, "app.test", "https://meeting.test"),
                new BelmeVanWebSocket(gson, new OkHttpClient()));
        JanusWebSocket janus = new JanusWebSocket(gson, new OkHttpClient(), stats);
        RtcConnectionFactory factory = new RtcConnectionFactory(janus, stats, context,
                EglBase.create().getEglBaseContext(), new RtcStatsMapper(), "test");
        connection = new JanusServerConnection(janus, factory, stats);
        // setEnabledVideoIds is a suspend function; runBlocking waits for it to finish before any
        // test runs.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> connection.setEnabledVideoIds(Arrays.asList(3L, 7L, 9L), cont));
    }

    private List<ConnectionInfo> shown() {
        // Streams are pushed after any selection or pause is set, so the filter sees the final
        // settings.
        connection.onRemoteStreamsChanged(streams);
        // Idling runs any queued main-thread work before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
        return connection.getConnectionsLiveData().getValue();
    }

    @Test
    public void enabledVideosAreShown() {
        List<ConnectionInfo> shown = shown();
        assertEquals(3, shown.size());
        // Input order is kept as 3, 7, 9, so index 2 is 9, and 11 is dropped.
        assertEquals(Long.valueOf(9L), shown.get(2).getId());
    }

    @Test
    public void aSelectedVideoIsShownAlone() {
        // The selection overrides the enabled list: only 7 is shown, even though 3 and 9 are
        // enabled.
        connection.setSelectedConnectionId(7L);
        List<ConnectionInfo> shown = shown();
        assertEquals(1, shown.size());
        assertEquals(Long.valueOf(7L), shown.get(0).getId());
    }

    @Test
    public void aPausedListShowsNoVideo() throws InterruptedException {
        // Pausing the attendee list empties the grid, whatever ids are enabled.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> connection.setAttendeeListPaused(true, cont));
        assertTrue(shown().isEmpty());
    }
}
