// Stand-in for WebRTC's VideoEncoderFallback: a primary encoder with the one to fall back to.
package org.webrtc;

public class VideoEncoderFallback implements VideoEncoder {
    final VideoEncoder fallback;
    final VideoEncoder primary;

    public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {
        this.fallback = fallback;
        this.primary = primary;
    }
}
