// Stand-in for WebRTC's CryptoOptions: whether media must be frame-encrypted.
package org.webrtc;

public class CryptoOptions {
    final boolean requireFrameEncryption;

    private CryptoOptions(boolean requireFrameEncryption) {
        this.requireFrameEncryption = requireFrameEncryption;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only the frame-encryption flag is kept, while WebRTC's builder also sets SRTP cipher
     * options.
     */
    public static class Builder {
        private boolean requireFrameEncryption;

        public Builder setRequireFrameEncryption(boolean requireFrameEncryption) {
            this.requireFrameEncryption = requireFrameEncryption;
            return this;
        }

        public CryptoOptions createCryptoOptions() {
            return new CryptoOptions(requireFrameEncryption);
        }
    }
}
