// Stand-in for WebRTC's SoftwareVideoEncoderFactory: offers the engine's built-in codecs.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        // The encoder handed out is an empty object that encodes nothing; the library's factory
        // returns a working software encoder.
        return VideoCodecInfo.isIn(getSupportedCodecs(), info.name) ? new VideoEncoder() {} : null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return VideoCodecInfo.software();
    }
}
