/*
 * Checks, under Robolectric, how the publisher and subscriber peer connections turn mute and pause
 * calls into an audio state and which receive flags they put into their offer constraints. It also
 * checks that starting RTP statistics polling returns rather than blocking. setUp initializes
 * WebRTC's PeerConnectionFactory before each test and builds one PeerConfiguration. The
 * publisher() and subscriber() helpers and the stats test all reuse that configuration. The
 * JanusRtcClient field answers every call without doing anything, so no signalling leaves the
 * test.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import app.camera.VideoCapturerProvider;
import app.janus.model.AudioStatus;
import app.janus.model.PeerConfiguration;
import app.meeting.model.JanusConnectionInfo;
import app.rtc.model.EncoderConfig;
import app.rtc.model.VideoConfig;
import app.video.codec.CodecType;
import app.webrtc.ForwardingVideoSink;
import janus.PluginData;
import janus.VideoSubscribeConfig;
import janus.message.JanusMessage;
import janus.response.ResultData;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlin.jvm.functions.Function3;
import net.evvotec.anymeeting.janus.janus.rtc.JanusRtcClient;
import net.evvotec.anymeeting.janus.janus.rtc.RtcDataChannelListener;
import net.evvotec.anymeeting.janus.janus.rtc.RtpStatisticsObserver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/** Mute and negotiation rules of the publisher and subscriber peer connections. */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionRulesTest {

    /**
     * Rebuilt in setUp before each test; carries the peer connection factory and RTC configuration
     * that every helper and the stats test reuse.
     */
    private PeerConfiguration config;
    /**
     * Janus client with empty bodies: sends and subscriptions are dropped, and attachSession
     * returns null rather than a handle id.
     */
    private final JanusRtcClient janus = new JanusRtcClient() {
        @Override
        public <T> void subscribeToEvents(JanusMessage request, Class<T> type,
                Function3<? super ResultData<T>, ? super T, ? super Exception, Boolean> listener) {
        }

        @Override
        public void sendMessage(String message, Object sender) {
        }

        // Returns Unit directly, so a suspending caller resumes at once without ever suspending.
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

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // initialize must run before builder().createPeerConnectionFactory() below, because WebRTC
        // needs its global initialization before a factory can be created.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        JanusConnectionInfo info = new JanusConnectionInfo("a@b.c", "Ann", "wss://j/8188", "sip.example",
                "1_firebird_5", 5L, 7L, null, "pin", Collections.emptyList(), CodecType.VP8, "123-456",
                null, false);
        config = new PeerConfiguration("cfg", "plugin", 1L, info,
                PeerConnectionFactory.builder().createPeerConnectionFactory(),
                new PeerConnection.RTCConfiguration(Collections.emptyList()));
    }

    private PublisherRtcPeerConnection publisher() {
        Context context = RuntimeEnvironment.getApplication();
        VideoConfig video = new VideoConfig(CodecType.VP8, 2_000_000, 1_333_333, 300_000, 1280, 720, 30, new EncoderConfig(false));
        return new PublisherRtcPeerConnection(new ForwardingVideoSink(), video,
                new VideoCapturerProvider(context, EglBase.create().getEglBaseContext()), config, janus, null, "PC.cfg-0");
    }

    /**
     * Only sendAudioAlways varies between the subscribers built here; every other constructor
     * argument is fixed.
     */
    private SubscriberRtcPeerConnection subscriber(boolean sendAudioAlways) {
        return new SubscriberRtcPeerConnection(new ForwardingVideoSink(), 7L, 9L, false, sendAudioAlways,
                new VideoSubscribeConfig(2, 2), config, null, "PC.cfg-1", janus);
    }

    /**
     * Scans only the mandatory constraints and returns the value of the first pair with the key,
     * or null when none matches, so a key placed among the optional constraints fails the string
     * comparison.
     */
    private static String value(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }

    @Test
    public void publisherMutesOnlyWhenItHasAudio() {
        // A publisher whose audio state was set first toggles between MUTED and UNMUTED; a fresh
        // one has no audio, so setMuted(true) leaves it DISABLED.
        PublisherRtcPeerConnection withAudio = publisher();
        withAudio.setAudioState(AudioStatus.UNMUTED);
        withAudio.setMuted(true);
        assertEquals(AudioStatus.MUTED, withAudio.getAudioState());
        withAudio.setMuted(false);
        assertEquals(AudioStatus.UNMUTED, withAudio.getAudioState());

        PublisherRtcPeerConnection noAudio = publisher();
        noAudio.setMuted(true);
        assertEquals(AudioStatus.DISABLED, noAudio.getAudioState());
    }

    @Test
    public void publisherOffersToReceiveNothing() {
        MediaConstraints constraints = publisher().createMediaConstraints(true);
        assertEquals("false", value(constraints, "OfferToReceiveAudio"));
        assertEquals("false", value(constraints, "OfferToReceiveVideo"));
    }

    @Test
    public void subscriberAsksForAudioWhenEnabledOrAlways() {
        // Without sendAudioAlways, audio is requested only once an audio state exists (here
        // MUTED); with it, audio is requested at once, as the last assertion shows.
        SubscriberRtcPeerConnection plain = subscriber(false);
        plain.setVideoEnabled(true);
        assertEquals("false", value(plain.createMediaConstraints(false), "OfferToReceiveAudio"));
        assertEquals("true", value(plain.createMediaConstraints(false), "OfferToReceiveVideo"));
        plain.setAudioState(AudioStatus.MUTED);
        assertEquals("true", value(plain.createMediaConstraints(false), "OfferToReceiveAudio"));

        assertEquals("true", value(subscriber(true).createMediaConstraints(false), "OfferToReceiveAudio"));
    }

    @Test
    public void subscriberPausesAudioOnlyWhenItHasAudio() {
        // Same rule as the publisher: pausing changes MUTED/UNMUTED only after an audio state was
        // set, and a subscriber without audio stays DISABLED.
        SubscriberRtcPeerConnection withAudio = subscriber(false);
        withAudio.setAudioState(AudioStatus.UNMUTED);
        withAudio.setAudioPaused(true);
        assertEquals(AudioStatus.MUTED, withAudio.getAudioState());
        withAudio.setAudioPaused(false);
        assertEquals(AudioStatus.UNMUTED, withAudio.getAudioState());

        SubscriberRtcPeerConnection noAudio = subscriber(false);
        noAudio.setAudioPaused(true);
        assertEquals(AudioStatus.DISABLED, noAudio.getAudioState());
    }

    /** A subscriber's connect ends by starting its stats polling, which must not hold the connect until the polling stops. */
    @Test
    public void statsPollingStartReturnsWhileItPolls() throws Exception {
        // The observer watches a subscriber, and its start gets a bare peer connection with a null
        // observer from the shared factory.
        RtpStatisticsObserver stats = new RtpStatisticsObserver(subscriber(false));
        PeerConnection peer = config.getFactory().createPeerConnection(config.getRtcConfiguration(), null);
        // runBlocking keeps this thread busy until start returns; if start suspended until polling
        // ended, the thread would still be alive after the join. FutureTask lets the Callable run
        // as a Runnable and keeps any exception inside the task.
        Thread connect = new Thread(new FutureTask<>(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> stats.start(peer, continuation))));
        // Daemon, so a thread left blocked does not keep the JVM from exiting.
        connect.setDaemon(true);
        connect.start();
        // Waits up to 5 seconds for the start to return.
        connect.join(5000);
        // Read before stop(), so stopping the polling cannot be what released the thread.
        boolean held = connect.isAlive();
        // Stops the polling before the assertion, so it ends whether the test passes or fails.
        stats.stop();
        assertFalse(held);
    }
}
