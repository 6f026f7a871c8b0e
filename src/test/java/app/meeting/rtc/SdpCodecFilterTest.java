/*
 * Checks the top-level functions of SdpCodecFilterKt that rewrite a WebRTC SessionDescription
 * before it is sent. Every test uses one fixed offer: an opus audio section, then a video section
 * with VP8 as 96, H264 as 98 and 102, and rtx 97 and 99. The rtx payloads point at 96 and 98 only
 * through their apt= fmtp lines. Each function returns a description whose lines are compared
 * after splitting, so filtering must follow those links to keep or drop the rtx entries.
 */
package app.meeting.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.video.codec.CodecType;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.webrtc.SessionDescription;

/** The SDP rules the publisher and SIP peers apply before they send an offer. */
public class SdpCodecFilterTest {

    private static final String SDP = String.join("\r\n",
            "v=0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111",
            "a=rtpmap:111 opus/48000/2",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99 102",
            "a=rtpmap:96 VP8/90000",
            "a=rtcp-fb:96 nack",
            "a=rtpmap:97 rtx/90000",
            "a=fmtp:97 apt=96",
            "a=rtpmap:98 H264/90000",
            "a=rtcp-fb:98 nack",
            "a=fmtp:98 packetization-mode=1;profile-level-id=640c1f",
            "a=rtpmap:99 rtx/90000",
            "a=fmtp:99 apt=98",
            "a=rtpmap:102 H264/90000",
            "a=fmtp:102 packetization-mode=1;profile-level-id=42e01f");

    private static final SessionDescription OFFER =
            new SessionDescription(SessionDescription.Type.OFFER, SDP);

    private static List<String> lines(SessionDescription sdp) {
        // Splitting on an optional CR accepts both CRLF and bare LF in the rewritten text.
        return Arrays.asList(sdp.description.split("\r?\n"));
    }

    @Test
    public void preferCodecDropsOtherCodecsWithTheirRetransmissionPayloads() {
        SessionDescription filtered = SdpCodecFilterKt.preferCodec(OFFER, CodecType.VP8);
        List<String> lines = lines(filtered);

        assertEquals(SessionDescription.Type.OFFER, filtered.type);
        // Trace for VP8: 96 is kept, and so is 97 because its apt points to 96; 98, its rtx 99 and
        // 102 go.
        assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 96 97", lines.get(3).trim());
        assertTrue(lines.contains("a=rtpmap:96 VP8/90000"));
        assertTrue(lines.contains("a=fmtp:97 apt=96"));
        assertFalse(filtered.description.contains("H264"));
        assertFalse(filtered.description.contains("a=fmtp:99"));
        // Both the rtpmap and the fmtp line of 99 must go, since its target 98 was removed.
        assertFalse(filtered.description.contains("a=rtpmap:99"));
    }

    @Test
    public void preferH264KeepsBothH264PayloadsAndDropsVp8() {
        List<String> lines = lines(SdpCodecFilterKt.preferCodec(OFFER, CodecType.H264));

        // Trace for H264: 98 with its rtx 99 and 102 stay in their order; 96 and 97 go.
        assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 98 99 102", lines.get(3).trim());
        assertFalse(lines.contains("a=rtpmap:96 VP8/90000"));
        assertFalse(lines.contains("a=fmtp:97 apt=96"));
    }

    @Test
    public void prioritizeH264MovesTheBaselineProfileFirst() {
        List<String> lines = lines(SdpCodecFilterKt.prioritizeH264(OFFER));

        // 102, the 42e01f profile, must now come before 98, with its fmtp line directly after its
        // rtpmap line.
        assertTrue(lines.indexOf("a=rtpmap:102 H264/90000") < lines.indexOf("a=rtpmap:98 H264/90000"));
        assertEquals(lines.indexOf("a=rtpmap:102 H264/90000") + 1,
                lines.indexOf("a=fmtp:102 packetization-mode=1;profile-level-id=42e01f"));
        // The same line count shows that lines were only reordered, none added or lost.
        assertEquals(SDP.split("\r\n").length, lines.size());
    }

    @Test
    public void nackFeedbackIsAddedToOpusOnce() {
        SessionDescription once = SdpCodecFilterKt.addNackFeedback(OFFER);
        SessionDescription twice = SdpCodecFilterKt.addNackFeedback(once);

        List<String> lines = lines(once);
        // The nack line is inserted right after the opus rtpmap line.
        assertEquals("a=rtcp-fb:111 nack", lines.get(lines.indexOf("a=rtpmap:111 opus/48000/2") + 1));
        // Applying the function a second time must leave the text unchanged, so no duplicate nack
        // line is added.
        assertEquals(once.description, twice.description);
    }
}
