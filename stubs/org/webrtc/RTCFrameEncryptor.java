// Stand-in for the app's RTCFrameEncryptor (in no WebRTC build): a FrameEncryptor holding the frame key; no frames are encrypted here.
package org.webrtc;

public class RTCFrameEncryptor implements FrameEncryptor {
    private final byte[] key;

    public RTCFrameEncryptor(byte[] key) {
        this.key = key.clone();
    }
}
