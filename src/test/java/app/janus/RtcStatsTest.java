/*
 * Builds WebRTC stats objects by reflection and checks RtcStatsMapper in three ways. Each filter
 * must pick exactly one entry from a fixed mixed report. Audio-in bitrate must come from the byte
 * delta between two reports one second apart, with the codec taken from the entry that codecId
 * points to. The first snapshot must also reach the DebugOverlayMediator's text. The SIP peer
 * needs an initialised PeerConnectionFactory and a JanusRtcClient whose methods all do nothing.
 */
package app.janus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.call.RtcPeerConnection;
import app.call.SipRtcPeerConnection;
import app.janus.model.PeerConfiguration;
import app.meeting.model.JanusConnectionInfo;
import androidx.lifecycle.MutableLiveData;
import app.meeting.dialogs.MeetingDialogMapper;
import app.meeting.observers.DebugOverlayMediator;
import app.stats.MediaStats;
import app.util.ContextHelper;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import org.robolectric.shadows.ShadowLooper;
import app.stats.MediaStatsAudioIn;
import app.video.codec.CodecType;
import janus.PluginData;
import janus.message.JanusMessage;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import net.evvotec.anymeeting.janus.janus.rtc.JanusRtcClient;
import net.evvotec.anymeeting.janus.janus.rtc.RtcDataChannelListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/** The stats filters' selection, and the audio bitrate and codec read from two reports. */
@RunWith(RobolectricTestRunner.class)
public class RtcStatsTest {

    private final RtcStatsMapper mapper = new RtcStatsMapper();
    /**
     * Filled in the constructor, so every test starts from the same eight entries.
     */
    private final List<RTCStats> report = new ArrayList<>();

    /**
     * One entry for each media kind and direction, plus a video track and a codec with no kind, so
     * a filter that selects the wrong kind or direction picks up an extra id.
     */
    public RtcStatsTest() throws Exception {
        report.add(stats("AI", "inbound-rtp", "audio"));
        report.add(stats("AO", "outbound-rtp", "audio"));
        report.add(stats("AR", "remote-inbound-rtp", "audio"));
        report.add(stats("VI", "inbound-rtp", "video"));
        report.add(stats("VO", "outbound-rtp", "video"));
        report.add(stats("VR", "remote-inbound-rtp", "video"));
        report.add(stats("VT", "track", "video"));
        // The cast selects the String overload; a bare null would also match the Map overload and
        // make the call ambiguous.
        report.add(stats("C", "codec", (String) null));
    }

    private static RTCStats stats(String id, String type, String kind) throws Exception {
        Map<String, Object> members = new HashMap<>();
        // A null kind leaves the kind member out entirely, as with the codec entry.
        if (kind != null) members.put("kind", kind);
        return stats(id, type, members);
    }

    /**
     * The RTCStats constructor is not public, so it is opened by reflection; every entry gets the
     * same timestamp, 1000.0.
     */
    private static RTCStats stats(String id, String type, Map<String, Object> members) throws Exception {
        Constructor<RTCStats> constructor =
                RTCStats.class.getDeclaredConstructor(double.class, String.class, String.class, Map.class);
        constructor.setAccessible(true);
        return constructor.newInstance(1000.0, id, type, members);
    }

    /**
     * The inbound audio entry names C1 as its codecId, and C1's mimeType audio/opus is what yields
     * the codec opus. The report timestamp is in microseconds.
     */
    private static RTCStatsReport audioReport(double timestampUs, long bytesReceived) throws Exception {
        Map<String, Object> inbound = new HashMap<>();
        inbound.put("kind", "audio");
        inbound.put("bytesReceived", bytesReceived);
        inbound.put("codecId", "C1");
        Map<String, Object> codec = new HashMap<>();
        codec.put("mimeType", "audio/opus");
        Map<String, RTCStats> entries = new HashMap<>();
        entries.put("AI", stats("AI", "inbound-rtp", inbound));
        entries.put("C1", stats("C1", "codec", codec));
        // RTCStatsReport is likewise built through its non-public constructor.
        Constructor<RTCStatsReport> constructor =
                RTCStatsReport.class.getDeclaredConstructor(double.class, Map.class);
        constructor.setAccessible(true);
        return constructor.newInstance(timestampUs, entries);
    }

    private static SipRtcPeerConnection sipPeer() {
        // The WebRTC library must be initialised before a PeerConnectionFactory can be built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
        JanusConnectionInfo info = new JanusConnectionInfo("ann", "Ann", "wss://janus.test", "sip.test", "conf",
                1L, 5L, null, "pin", Collections.emptyList(), CodecType.VP8, "123-456", null, false);
        PeerConfiguration config = new PeerConfiguration("An1", "janus.plugin.anymeeting", 11L, info,
                PeerConnectionFactory.builder().createPeerConnectionFactory(),
                new PeerConnection.RTCConfiguration(Collections.emptyList()));
        JanusRtcClient client = new JanusRtcClient() {
            @Override
            public <T> void subscribeToEvents(JanusMessage request, Class<T> type,
                    Function3<? super janus.response.ResultData<T>, ? super T, ? super Exception, Boolean> listener) { }
            @Override public void sendMessage(String message, Object sender) { }
            @Override public Object detachPlugin(PluginData pluginData, Continuation<? super kotlin.Unit> c) { return null; }
            @Override public void detach(JanusMessage request) { }
            @Override
            public Object attachSession(PluginData pluginData, String opaqueId, RtcDataChannelListener listener,
                    Continuation<? super Long> c) { return null; }
        };
        // The string PC.An1-0 is the id that the stats items report as their peer id.
        return new SipRtcPeerConnection(config, CodecType.VP8, "PC.An1-0", client, false);
    }

    /**
     * Appends the ids of the accepted entries in report order, so a single id means exactly one
     * match, and two matches would show as two ids run together.
     */
    private String picked(Function1<RTCStats, Boolean> filter) {
        StringBuilder ids = new StringBuilder();
        for (RTCStats entry : report) {
            if (filter.invoke(entry)) ids.append(entry.getId());
        }
        return ids.toString();
    }

    @Test
    public void audioFiltersPickOneDirectionEach() {
        assertEquals("AI", picked(new AudioInboundRtpFilter(mapper)));
        assertEquals("AO", picked(new AudioOutboundRtpFilter(mapper)));
        assertEquals("AR", picked(new AudioRemoteInboundFilter(mapper)));
        assertEquals("AR", picked(new AudioRemoteInboundPredicate(mapper)));
    }

    @Test
    public void videoFiltersPickOneDirectionEach() {
        assertEquals("VI", picked(new VideoInboundRtpFilter(mapper)));
        assertEquals("VI", picked(new VideoInboundRtpPredicate(mapper)));
        assertEquals("VO", picked(new VideoOutboundRtpFilter(mapper)));
        assertEquals("VR", picked(new VideoRemoteInboundFilter(mapper)));
    }

    @Test
    public void audioInBitrateIsTheByteDeltaOverTheReportInterval() throws Exception {
        SipRtcPeerConnection sip = sipPeer();
        RTCStatsReport first = audioReport(1_000_000.0, 1_000L);
        Map<RtcPeerConnection, RTCStatsReport> now = new HashMap<>();
        now.put(sip, first);
        // With an empty previous map there is nothing to compare against, so the first bitrate is
        // 0.
        MediaStats initial = mapper.buildSnapshot(now, Collections.emptyMap(), 10_000L);
        MediaStatsAudioIn in = (MediaStatsAudioIn) initial.getItems().get(0);
        assertEquals(0, in.getBitrate());
        assertEquals("opus", in.getCodec());
        assertEquals("PC.An1-0", in.getPeerId());

        Map<RtcPeerConnection, RTCStatsReport> later = new HashMap<>();
        // The two timestamps are 1,000,000 and 2,000,000 microseconds, one second apart, and the
        // byte counts differ by 126,000 − 1,000 = 125,000.
        later.put(sip, audioReport(2_000_000.0, 126_000L));
        // The first reports are passed as the previous ones, which gives the byte delta.
        MediaStats next = mapper.buildSnapshot(later, now, 10_000L);
        // 125000 bytes in 1000 ms = 1000 kbit/s
        assertEquals(1000, ((MediaStatsAudioIn) next.getItems().get(0)).getBitrate());
    }

    @Test
    public void theDebugOverlayShowsTheCallStats() throws Exception {
        Map<RtcPeerConnection, RTCStatsReport> now = new HashMap<>();
        now.put(sipPeer(), audioReport(1_000_000.0, 1_000L));
        MutableLiveData<MediaStats> stats = new MutableLiveData<>();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The unconfined dispatcher runs the mediator's coroutine work at once, on the calling
        // thread.
        DebugOverlayMediator overlay = new DebugOverlayMediator(new MeetingDialogMapper(context, new ContextHelper(context)),
                CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined()), true, stats);
        // Without an active observer the mediator would not take in the stats source.
        overlay.observeForever(value -> { });

        stats.setValue(mapper.buildSnapshot(now, Collections.emptyMap(), 10_000L));
        ShadowLooper.idleMainLooper();
        // The overlay starts closed, and one toggle opens it with the current stats as text.
        overlay.toggleVisible();
        ShadowLooper.idleMainLooper();
        assertTrue(overlay.getValue().isOpened());
        // The message prints the full overlay text if the prefix does not match.
        assertTrue(overlay.getValue().getText(), overlay.getValue().getText().startsWith("Auido RX opus"));
    }
}
