// Stand-in for WebRTC's VideoDecoderFactory: makes decoders and lists the codecs it can decode.
package org.webrtc;

public interface VideoDecoderFactory {
    VideoDecoder createDecoder(VideoCodecInfo info);

    VideoCodecInfo[] getSupportedCodecs();
}
