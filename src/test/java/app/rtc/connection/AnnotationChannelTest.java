/*
 * Runs AnnotationTool against a real WebRTC peer connection factory, paired with a JanusRtcClient
 * whose only active method records what is sent. The test hands the tool an SDP offer with a
 * single data-channel section. It then watches the connection states reported to the listener and
 * the answer the tool sends back. The peer connection reports from its own threads, so the state
 * and message lists are copy-on-write and the test polls for CONNECTED with a time limit.
 */
package app.rtc.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import annotation.signaling.AnnotationOffer;
import annotation.signaling.AnnotationOfferAnswer;
import annotation.signaling.AnnotationOfferResponse;
import app.janus.model.ConnectionState;
import app.janus.model.PeerConfiguration;
import app.meeting.model.JanusConnectionInfo;
import app.video.codec.CodecType;
import janus.PluginData;
import janus.message.JanusMessage;
import janus.response.ResultData;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import meeting.error2.PeerConnectionException;
import net.evvotec.anymeeting.janus.janus.rtc.JanusRtcClient;
import net.evvotec.anymeeting.janus.janus.rtc.RtcDataChannelListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/** The annotation data channel answers the sharer's offer and counts as connected once its channel is open. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationChannelTest {

    /**
     * The only media section in this offer is an application (data channel) section, so the answer
     * needs no audio or video tracks.
     */
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n"
            + "a=ice-ufrag:abcd\r\na=ice-pwd:abcdefghijklmnopqrstuv\r\na=sctp-port:5000\r\n";

    /**
     * sendMessage appends each message followed by its sender, so the sender of the entry at index
     * i sits at index i + 1.
     */
    private final List<Object> sent = new CopyOnWriteArrayList<>();
    private final List<ConnectionState> states = new CopyOnWriteArrayList<>();

    /**
     * Subscribing, detaching and attaching all do nothing here, and attachSession returns null.
     */
    private final JanusRtcClient janus = new JanusRtcClient() {
        @Override
        public <T> void subscribeToEvents(JanusMessage request, Class<T> type,
                Function3<? super ResultData<T>, ? super T, ? super Exception, Boolean> listener) {
        }

        @Override
        public void sendMessage(String message, Object sender) {
            sent.add(message);
            sent.add(sender);
        }

        @Override
        public Object detachPlugin(PluginData pluginData, Continuation<? super kotlin.Unit> c) {
            return kotlin.Unit.INSTANCE;
        }

        @Override
        public void detach(JanusMessage request) {
        }

        @Override
        public Object attachSession(PluginData pluginData, String opaqueId,
                RtcDataChannelListener listener, Continuation<? super Long> c) {
            return null;
        }
    };

    private AnnotationTool tool() {
        // The WebRTC library must be initialized before a factory can be built. This runs on every
        // call to tool().
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
        JanusConnectionInfo info = new JanusConnectionInfo("a@b.c", "Ann", "wss://j/8188", "sip.example",
                "1_firebird_5", 5L, 7L, null, "pin", Collections.emptyList(), CodecType.VP8, "123-456",
                null, false);
        // The RTC configuration is built with an empty ICE server list.
        PeerConfiguration config = new PeerConfiguration("cfg", "plugin", 1L, info,
                PeerConnectionFactory.builder().createPeerConnectionFactory(),
                new PeerConnection.RTCConfiguration(Collections.emptyList()));
        // The listener records every state in order and ignores any error passed with it.
        return new AnnotationTool(config, janus, new AnnotationStateListener() {
            @Override
            public void onStateChanged(ConnectionState state, PeerConnectionException error) {
                states.add(state);
            }
        });
    }

    @Test
    public void answersWithThePenColorAndConnectsWhenTheChannelOpens() throws InterruptedException {
        AnnotationTool tool = tool();
        // The offer response carries initiator id 11 and viewer id 22, and "#0F0" is the pen
        // colour for the answer. CONNECTING must already be the first recorded state when
        // handleOffer returns.
        tool.handleOffer(new AnnotationOfferResponse("token", 11, new AnnotationOffer(OFFER, "offer"), 22), "#0F0");
        assertEquals(ConnectionState.CONNECTING, states.get(0));

        // Polls every 50 ms for up to five seconds, because CONNECTED arrives from a WebRTC
        // thread.
        long end = System.currentTimeMillis() + 5000;
        while (!states.contains(ConnectionState.CONNECTED) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The peer connection's own CONNECTED is not passed on; only the open channel's is.
        assertEquals(ConnectionState.CONNECTED, states.get(states.size() - 1));
        // CONNECTED must be the last state and must appear exactly once, with no ERROR anywhere in
        // the list.
        assertEquals(1, Collections.frequency(states, ConnectionState.CONNECTED));
        assertFalse(states.contains(ConnectionState.ERROR));

        // The answer is found by its message name, and the object recorded right after that name
        // is the answer itself.
        int answerAt = sent.indexOf("sa-answer-created");
        assertTrue(answerAt >= 0);
        AnnotationOfferAnswer answer = (AnnotationOfferAnswer) sent.get(answerAt + 1);
        // The answer echoes the pen colour unchanged and carries both ids from the offer response:
        // 11 as initiator and 22 as viewer.
        assertEquals("#0F0", answer.getPenColor());
        assertEquals("answer", answer.getOffer().getType());
        assertEquals(Integer.valueOf(11), answer.getInitiatorAttendantId());
        assertEquals(Integer.valueOf(22), answer.getViewerAttendantId());
    }
}
