// Stand-in for WebRTC's MediaStream: the stream id a remote track is announced under.
package org.webrtc;

/**
 * Has no track lists and no getId, unlike WebRTC's MediaStream, whose audio and video tracks are
 * public.
 */
public class MediaStream {
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "MediaStream " + id;
    }
}
