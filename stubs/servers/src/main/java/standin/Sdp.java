package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Session descriptions of the Janus stand-in (no media engine behind them): an answer to a peer's offer, one codec
 * per section, the offer a subscriber gets for a publisher's streams, and the desktop stand-in's offers.
 */
final class Sdp {
    /** One m= section of an offer. */
    private static final class Section {
        String kind, mid, direction = "sendrecv", simulcast;
        int port;
        final Map<String, String> rtpmap = new LinkedHashMap<>();
        final Map<String, String> fmtp = new LinkedHashMap<>();
        final List<String> rids = new ArrayList<>();

        Section(String text) {
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("m=")) {
                    String[] parts = line.substring(2).split(" ");
                    kind = parts[0];
                    port = Integer.parseInt(parts[1]);
                } else if (line.startsWith("a=mid:")) {
                    mid = line.substring(6);
                } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    direction = line.substring(2);
                } else if (line.startsWith("a=rtpmap:")) {
                    String[] parts = line.substring(9).split(" ", 2);
                    rtpmap.put(parts[0], parts[1]);
                } else if (line.startsWith("a=fmtp:")) {
                    String[] parts = line.substring(7).split(" ", 2);
                    fmtp.put(parts[0], parts.length > 1 ? parts[1] : "");
                } else if (line.startsWith("a=rid:")) {
                    rids.add(line.substring(6).split(" ")[0]);
                } else if (line.startsWith("a=simulcast:send ")) {
                    simulcast = line.substring(17);
                }
            }
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        /** The payload type taken: opus for audio; for video the codec asked for, else VP8, else the first. */
        String payloadType(String codec) {
            String first = null, vp8 = null;
            for (Map.Entry<String, String> entry : rtpmap.entrySet()) {
                String name = entry.getValue().split("/")[0];
                if (first == null && !name.matches("(?i)rtx|red|ulpfec|flexfec-03")) first = entry.getKey();
                if (name.equalsIgnoreCase(codec) || name.equalsIgnoreCase("opus")) return entry.getKey();
                if (name.equalsIgnoreCase("VP8") && vp8 == null) vp8 = entry.getKey();
            }
            return vp8 != null ? vp8 : first;
        }
    }

    private Sdp() {
    }

    /** The answer to an offer: each section answered with the reversed direction and one codec both have. */
    static String answer(String offer, String videoCodec) {
        StringBuilder sdp = header();
        for (Section section : sections(offer)) {
            if (section.kind.equals("application")) {
                sdp.append("m=application ").append(section.port).append(" UDP/DTLS/SCTP webrtc-datachannel\r\n");
                transport(sdp, section.mid).append("a=sctp-port:5000\r\n");
                continue;
            }
            String type = section.payloadType(section.kind.equals("video") ? videoCodec : "opus");
            String direction = section.direction.equals("sendonly") ? "recvonly"
                    : section.direction.equals("recvonly") ? "sendonly" : section.direction;
            media(sdp, section, type == null ? 0 : section.port, type, direction);
            if (!direction.equals("recvonly") && type != null) {
                sdp.append("a=msid:janus ").append("janus").append(section.kind).append(section.mid).append("\r\n");
            }
            for (String rid : section.rids) sdp.append("a=rid:").append(rid).append(" recv\r\n");
            if (section.simulcast != null) sdp.append("a=simulcast:recv ").append(section.simulcast).append("\r\n");
        }
        return sdp.toString();
    }

    /** A subscriber's offer of what a publisher's offer sends, audio and video as asked. */
    static String offer(String publisherOffer, long feed, boolean audio, boolean video) {
        StringBuilder sdp = header();
        int mid = 0;
        for (Section section : sections(publisherOffer)) {
            boolean wanted = section.kind.equals("audio") ? audio : section.kind.equals("video") && video;
            String type = section.payloadType(section.kind.equals("video") ? "VP8" : "opus");
            if (!wanted || !section.sends() || type == null || section.port == 0) continue;
            section.mid = String.valueOf(mid++);
            media(sdp, section, 9, type, "sendonly");
            sdp.append("a=msid:janus").append(feed).append(' ').append(section.kind).append(feed).append("\r\n");
        }
        return sdp.toString();
    }

    /** The desktop stand-in's offer: its shared screen's video (sendonly, VP8), or a data channel alone. */
    static String offer(boolean dataChannel) {
        StringBuilder sdp = header();
        if (dataChannel) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
            return transport(sdp, "0").append("a=sctp-port:5000\r\n").toString();
        }
        sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n");
        return transport(sdp, "0").append("a=sendonly\r\na=msid:screen screen0\r\na=rtpmap:96 VP8/90000\r\n").toString();
    }

    private static List<Section> sections(String sdp) {
        List<Section> sections = new ArrayList<>();
        for (String part : sdp.split("\r?\n(?=m=)")) {
            if (part.startsWith("m=")) sections.add(new Section(part));
        }
        return sections;
    }

    /**
     * The session part here has no a=group:BUNDLE line and no msid-semantic line, unlike the Janus
     * gateway, whose own session descriptions list every section's mid in a=group:BUNDLE so that
     * all media share one transport.
     */
    private static StringBuilder header() {
        long id = ThreadLocalRandom.current().nextLong(1L << 53);
        return new StringBuilder("v=0\r\no=- ").append(id).append(" 1 IN IP4 0.0.0.0\r\ns=Janus stand-in\r\nt=0 0\r\n");
    }

    private static void media(StringBuilder sdp, Section section, int port, String type, String direction) {
        sdp.append("m=").append(section.kind).append(' ').append(port).append(" UDP/TLS/RTP/SAVPF ")
                .append(type == null ? "0" : type).append("\r\n");
        transport(sdp, section.mid).append("a=").append(direction).append("\r\n");
        if (type != null) {
            sdp.append("a=rtpmap:").append(type).append(' ').append(section.rtpmap.get(type)).append("\r\n");
            String fmtp = section.fmtp.get(type);
            if (fmtp != null) sdp.append("a=fmtp:").append(type).append(' ').append(fmtp).append("\r\n");
        }
    }

    /**
     * Each call draws a fresh ICE username fragment and password, so every section gets its own,
     * and no a=fingerprint, a=setup or a=candidate line is written, unlike the Janus gateway,
     * which uses one ICE and DTLS-SRTP transport for the whole session and states its certificate
     * fingerprint and setup role in the descriptions it sends.
     */
    private static StringBuilder transport(StringBuilder sdp, String mid) {
        return sdp.append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(World.random(4)).append("\r\na=ice-pwd:")
                .append(World.random(12)).append("\r\na=mid:").append(mid).append("\r\n");
    }
}
