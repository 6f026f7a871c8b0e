/*
 * Relays each WebRTC video frame to a replaceable target sink and drops frames while no target is
 * set.
 */
package app.webrtc;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public final class ForwardingVideoSink implements VideoSink {
    private VideoSink target = null;

    // The target starts out null.
    public ForwardingVideoSink() {}

    public final VideoSink getTarget() {
        return this.target;
    }

    public final void setTarget(VideoSink videoSink) {
        this.target = videoSink;
    }

    @Override  // org.webrtc.VideoSink
    public void onFrame(VideoFrame frame) {
        // Reading target once keeps the null check and the call on the same sink, even if
        // setTarget runs in between.
        VideoSink sink = this.target;
        if(sink != null) {
            sink.onFrame(frame);
        }
    }
}
