// Stand-in for WebRTC's SoftwareVideoDecoderFactory: offers the engine's built-in codecs.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        // The decoder handed out is an empty object that decodes nothing; the library's factory
        // returns a working software decoder.
        return VideoCodecInfo.isIn(getSupportedCodecs(), info.name) ? new VideoDecoder() {} : null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return VideoCodecInfo.software();
    }
}
