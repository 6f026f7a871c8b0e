// Stand-in for WebRTC's PeerConnectionFactory: no native library is loaded; it makes peer connections, sources and tracks, and lends its codec factories' codecs to session descriptions.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private VideoEncoderFactory encoderFactory;
        private VideoDecoderFactory decoderFactory;

        // No option applies without a media engine.
        public Builder setOptions(Options options) {
            return this;
        }

        // No audio device runs here.
        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) {
            this.decoderFactory = decoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initialized == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(encoderFactory, decoderFactory);
        }
    }

    private static volatile InitializationOptions initialized;
    private final VideoEncoderFactory encoderFactory;
    private final VideoDecoderFactory decoderFactory;

    private PeerConnectionFactory(VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory) {
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
    }

    /**
     * Only records the options, whereas WebRTC loads its native library here.
     */
    public static void initialize(InitializationOptions options) {
        initialized = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(this, config, observer);
    }

    /**
     * The constraints are ignored, whereas WebRTC applies them to audio processing.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The source is ignored and the track is not tied to it, whereas a WebRTC track carries its
     * source's media.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    /**
     * The source is ignored and no frames pass from it to the track, unlike in WebRTC.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    // The video codecs this factory can send (encode) or receive (decode).
    VideoCodecInfo[] videoCodecs(boolean sending) {
        if (sending ? encoderFactory == null : decoderFactory == null) {
            return new VideoCodecInfo[0];
        }
        return sending ? encoderFactory.getSupportedCodecs() : decoderFactory.getSupportedCodecs();
    }
}
