// Stand-in for WebRTC's HardwareVideoDecoderFactory: offers the device's hardware-accelerated MediaCodec decoders.
package org.webrtc;

public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
    public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        // Supported codecs get an empty decoder, not a MediaCodec one.
        return VideoCodecInfo.isIn(getSupportedCodecs(), info.name) ? new VideoDecoder() {} : null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return VideoCodecInfo.platform(false, true);
    }
}
