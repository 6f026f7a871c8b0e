/*
 * Feeds MutableLiveData sources into the two visibility mediators and reads each mediator's value
 * after every change. Each mediator is observed forever so that it listens to its sources. The
 * test idles the main looper between steps so anything the mediator posts there has run before the
 * check.
 */
package app.util.observer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.lifecycle.MutableLiveData;
import app.call.model.ConnectionInfo;
import app.janus.model.ConnectionState;
import app.meeting2.CallState;
import app.webrtc.ForwardingVideoSink;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the meeting screen shows the connecting state and the outgoing video. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionMediatorsTest {

    /**
     * Only the connection state and the video-out flag vary; the ids, the sink and every other
     * argument stay fixed.
     */
    private static ConnectionInfo info(ConnectionState state, boolean videoOut) {
        return new ConnectionInfo(1L, 2L, videoOut, new ForwardingVideoSink(), state, false, true,
                null, null, false, false, null, null, false);
    }

    @Test
    public void videoOutIsVisibleWhileConnectingOrSending() {
        MutableLiveData<ConnectionInfo> source = new MutableLiveData<>();
        VideoOutVisibilityMediator mediator = new VideoOutVisibilityMediator(source);
        // A MediatorLiveData only follows its sources while it has an active observer, so this
        // empty observer is required.
        mediator.observeForever(v -> { });

        // Connecting shows the outgoing video even when nothing is sent. Once connected,
        // visibility follows the video-out flag, and a null info hides it.
        source.setValue(info(ConnectionState.CONNECTING, false));
        assertEquals(true, mediator.getValue());
        source.setValue(info(ConnectionState.CONNECTED, false));
        assertEquals(false, mediator.getValue());
        source.setValue(info(ConnectionState.CONNECTED, true));
        assertEquals(true, mediator.getValue());
        source.setValue(null);
        assertEquals(false, mediator.getValue());
    }

    @Test
    public void audioChangesShowAtOnceButNodeLossIsDelayed() {
        MutableLiveData<ConnectionState> audio = new MutableLiveData<>();
        MutableLiveData<CallState> node = new MutableLiveData<>();
        ConnectionVisibilityMediator mediator = new ConnectionVisibilityMediator(audio, node);
        mediator.observeForever(v -> { });
        // Before any source has a value, the connecting state shows.
        assertEquals(true, mediator.getValue());

        audio.setValue(ConnectionState.CONNECTED);
        node.setValue(CallState.STARTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, mediator.getValue());

        // The node loss waits for the remote config duration (30 s by default).
        node.setValue(CallState.DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // Still hidden, because the node-loss delay has not passed on the idled looper.
        assertEquals(false, mediator.getValue());

        // An audio change skips that delay: reconnecting shows at once.
        audio.setValue(ConnectionState.RECONNECTING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, mediator.getValue());
    }
}
