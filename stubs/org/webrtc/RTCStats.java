// Stand-in for WebRTC's RTCStats: one entry of a stats report.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final double timestampUs;
    private final String id;
    private final String type;
    private final Map<String, Object> members;

    RTCStats(double timestampUs, String id, String type, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.id = id;
        this.type = type;
        this.members = members;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
