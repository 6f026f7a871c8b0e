// Stand-in for the app's RTCFrameDecryptor (in no WebRTC build): a FrameDecryptor holding the frame key; no frames are decrypted here.
package org.webrtc;

public class RTCFrameDecryptor implements FrameDecryptor {
    private final byte[] key;

    public RTCFrameDecryptor(byte[] key) {
        this.key = key.clone();
    }
}
