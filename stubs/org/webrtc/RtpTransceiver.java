// Stand-in for WebRTC's RtpTransceiver: a sender and a receiver under one media section (mid), with a direction.
package org.webrtc;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive");

        final String sdp;

        RtpTransceiverDirection(String sdp) {
            this.sdp = sdp;
        }

        boolean sends() {
            return this == SEND_RECV || this == SEND_ONLY;
        }

        boolean receives() {
            return this == SEND_RECV || this == RECV_ONLY;
        }

        static RtpTransceiverDirection of(boolean sends, boolean receives) {
            return sends ? (receives ? SEND_RECV : SEND_ONLY) : (receives ? RECV_ONLY : INACTIVE);
        }

        // The direction an SDP media section states; sendrecv when it states none.
        static RtpTransceiverDirection of(String section) {
            for (RtpTransceiverDirection direction : values()) {
                if (Pattern.compile("(?m)^a=" + direction.sdp + "\\s*$").matcher(section).find()) {
                    return direction;
                }
            }
            return SEND_RECV;
        }
    }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;
        final List<RtpParameters.Encoding> sendEncodings;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this(direction, streamIds, Collections.emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
                List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = streamIds;
            this.sendEncodings = sendEncodings;
        }
    }

    /**
     * WebRTC's RtpTransceiver gives these only through getters such as getMid and getMediaType;
     * here the package reads the fields.
     */
    final String mid;
    final MediaStreamTrack.MediaType type;
    /**
     * Fixed at creation here, while WebRTC's transceiver can change it with setDirection.
     */
    final RtpTransceiverDirection direction;
    final List<String> streamIds;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    // Whether the remote side's description says it sends on this section.
    boolean receiving;

    RtpTransceiver(String mid, MediaStreamTrack.MediaType type, MediaStreamTrack track, RtpTransceiverInit init) {
        this.mid = mid;
        this.type = type;
        this.direction = init.direction;
        this.streamIds = init.streamIds;
        sender = new RtpSender(track, init.sendEncodings);
        String remoteTrackId = UUID.randomUUID().toString();
        receiver = new RtpReceiver(type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? new AudioTrack(remoteTrackId) : new VideoTrack(remoteTrackId));
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
