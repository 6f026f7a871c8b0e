// Stand-in for WebRTC's PlatformSoftwareVideoDecoderFactory: offers the device's software-only MediaCodec decoders.
package org.webrtc;

public class PlatformSoftwareVideoDecoderFactory implements VideoDecoderFactory {
    public PlatformSoftwareVideoDecoderFactory(EglBase.Context sharedContext) {
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        // Returns an empty decoder that decodes nothing, where WebRTC returns one backed by a
        // MediaCodec decoder.
        return VideoCodecInfo.isIn(getSupportedCodecs(), info.name) ? new VideoDecoder() {} : null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return VideoCodecInfo.platform(false, false);
    }
}
