// Stand-in for WebRTC's HardwareVideoEncoderFactory: offers the device's hardware-accelerated MediaCodec encoders.
package org.webrtc;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        // Supported codecs get an empty encoder, not a MediaCodec one.
        return VideoCodecInfo.isIn(getSupportedCodecs(), info.name) ? new VideoEncoder() {} : null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return VideoCodecInfo.platform(true, true);
    }
}
