// Stand-in for WebRTC's VideoDecoderFallback: a primary decoder with the one to fall back to.
package org.webrtc;

public class VideoDecoderFallback implements VideoDecoder {
    final VideoDecoder fallback;
    final VideoDecoder primary;

    public VideoDecoderFallback(VideoDecoder fallback, VideoDecoder primary) {
        this.fallback = fallback;
        this.primary = primary;
    }
}
