// Stand-in for WebRTC's RtpSender: the track a transceiver sends, its encodings and frame encryptor; nothing is sent here.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private final MediaStreamTrack track;
    private List<RtpParameters.Encoding> encodings;
    FrameEncryptor frameEncryptor;

    RtpSender(MediaStreamTrack track, List<RtpParameters.Encoding> encodings) {
        this.track = track;
        this.encodings = new ArrayList<>(encodings);
        if (this.encodings.isEmpty()) {
            this.encodings.add(new RtpParameters.Encoding(null, true, null));
        }
    }

    public MediaStreamTrack track() {
        return track;
    }

    public synchronized RtpParameters getParameters() {
        return new RtpParameters(new ArrayList<>(encodings));
    }

    // Encodings can be changed, but not added or removed.
    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.size() != encodings.size()) {
            return false;
        }
        encodings = new ArrayList<>(parameters.encodings);
        return true;
    }

    public void setFrameEncryptor(FrameEncryptor frameEncryptor) {
        this.frameEncryptor = frameEncryptor;
    }

    // The simulcast layers as named in SDP ("~" marks a paused one), or none for a single unnamed encoding.
    synchronized List<String> rids() {
        List<String> rids = new ArrayList<>();
        for (RtpParameters.Encoding encoding : encodings) {
            if (encoding.rid != null) {
                rids.add((encoding.active ? "" : "~") + encoding.rid);
            }
        }
        return rids;
    }
}
