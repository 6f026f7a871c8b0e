// Stand-in for WebRTC's VideoEncoderFactory: makes encoders and lists the codecs it can encode.
package org.webrtc;

public interface VideoEncoderFactory {
    VideoEncoder createEncoder(VideoCodecInfo info);

    VideoCodecInfo[] getSupportedCodecs();
}
