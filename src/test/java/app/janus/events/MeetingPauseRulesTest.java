/*
 * Builds a full MeetingServerConnection from real collaborators and sends it incoming-video pause
 * and resume requests with different reasons. The paused flag stays on while a user pause stands,
 * even after a low-bandwidth pause has been lifted. A user resume clears it even while a
 * low-bandwidth pause is again in place. The pause state is posted to the main looper, so it is
 * read only after idling.
 */
package app.janus.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.belmevan.BelmeVanServerConnection;
import app.belmevan.BelmeVanWebSocket;
import app.janus.JanusMessageBuilder;
import app.janus.MeetingModelMapper;
import app.janus.RtcStatsMapper;
import app.video3.PauseReason;
import com.google.gson.Gson;
import janus.node.NodeServerConnection;
import janus.node.SocketIo;
import janus.server.JanusServerConnection;
import janus.server.JanusWebSocket;
import kotlinx.coroutines.Dispatchers;
import net.evvotec.anymeeting.janus.janus.rtc.RtcConnectionFactory;
import okhttp3.OkHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;

/** Incoming video paused by the user stays paused until the user resumes it; bandwidth recovery alone does not lift it. */
@RunWith(RobolectricTestRunner.class)
public class MeetingPauseRulesTest {

    @Test
    public void onlyTheUserLiftsTheirOwnPause() {
        Gson gson = new Gson();
        OkHttpClient client = new OkHttpClient();
        // This one BelmeVanServerConnection is passed as the stats connection to every other piece
        // built below.
        BelmeVanServerConnection stats = new BelmeVanServerConnection(Dispatchers.getUnconfined(),
                new JanusMessageBuilder(gson, "app.test", "https://meeting.test"), new BelmeVanWebSocket(gson, client));
        JanusWebSocket janus = new JanusWebSocket(gson, client, stats);
        MeetingModelMapper mapper = new MeetingModelMapper(gson);
        MeetingServerConnection meeting = new MeetingServerConnection(
                new JanusServerConnection(janus, new RtcConnectionFactory(janus, stats, RuntimeEnvironment.getApplication(),
                        EglBase.create().getEglBaseContext(), new RtcStatsMapper(), "test"), stats),
                new NodeServerConnection(new SocketIo(gson, client), mapper, stats),
                mapper, new RtcStatsMapper(), Dispatchers.getUnconfined(), stats);

        // Trace: USER on, LOW_BANDWIDTH on, LOW_BANDWIDTH off; USER still stands, so video in
        // stays paused.
        meeting.pauseIncomingVideo(true, PauseReason.USER);
        meeting.pauseIncomingVideo(true, PauseReason.LOW_BANDWIDTH);
        meeting.pauseIncomingVideo(false, PauseReason.LOW_BANDWIDTH);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(meeting.getPauseState().getValue().isVideoInPaused());

        // Trace: LOW_BANDWIDTH on again, then USER off; the user's resume ends the pause, so video
        // in is no longer paused.
        meeting.pauseIncomingVideo(true, PauseReason.LOW_BANDWIDTH);
        meeting.pauseIncomingVideo(false, PauseReason.USER);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(meeting.getPauseState().getValue().isVideoInPaused());
    }
}
