package app.janus;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.webrtc.RTCStats;

/** Each stats filter picks the entries of one media kind and one RTP direction. */
public class StatsFiltersTest {

    private final RtcStatsMapper mapper = new RtcStatsMapper();
    private final List<RTCStats> report = new ArrayList<>();

    public StatsFiltersTest() throws Exception {
        report.add(stats("AI", "inbound-rtp", "audio"));
        report.add(stats("AO", "outbound-rtp", "audio"));
        report.add(stats("AR", "remote-inbound-rtp", "audio"));
        report.add(stats("VI", "inbound-rtp", "video"));
        report.add(stats("VO", "outbound-rtp", "video"));
        report.add(stats("VR", "remote-inbound-rtp", "video"));
        report.add(stats("VT", "track", "video"));
        report.add(stats("C", "codec", null));
    }

    private static RTCStats stats(String id, String type, String kind) throws Exception {
        Constructor<RTCStats> constructor =
                RTCStats.class.getDeclaredConstructor(double.class, String.class, String.class, Map.class);
        constructor.setAccessible(true);
        Map<String, Object> members = new HashMap<>();
        if (kind != null) members.put("kind", kind);
        return constructor.newInstance(1000.0, id, type, members);
    }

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
}
