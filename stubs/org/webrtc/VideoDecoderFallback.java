// Stand-in for WebRTC's VideoDecoderFallback: a primary decoder with the one to fall back to; no media runs here.
package org.webrtc;

public class VideoDecoderFallback implements VideoDecoder {
    /**
     * Both decoders are dropped here; the library's fallback keeps them and switches to the
     * fallback when the primary fails.
     */
    public VideoDecoderFallback(VideoDecoder fallback, VideoDecoder primary) {
    }
}
