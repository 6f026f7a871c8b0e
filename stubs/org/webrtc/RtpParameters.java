// Stand-in for WebRTC's RtpParameters: a sender's encodings (simulcast layers).
package org.webrtc;

import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public String rid;
        public boolean active;
        public Double scaleResolutionDownBy;
        public Integer maxBitrateBps;
        public int networkPriority;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }

    /**
     * Only encodings here, while WebRTC's RtpParameters also carries codecs and RTCP settings.
     */
    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings;
    }
}
