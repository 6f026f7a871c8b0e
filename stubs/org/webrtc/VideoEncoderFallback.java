// Stand-in for WebRTC's VideoEncoderFallback: a primary encoder with the one to fall back to; no media runs here.
package org.webrtc;

public class VideoEncoderFallback implements VideoEncoder {
    /**
     * Both encoders are dropped here; the library's fallback keeps them and switches to the
     * fallback when the primary fails.
     */
    public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {
    }
}
