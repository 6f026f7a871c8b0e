// Stand-in for WebRTC's FrameEncryptor: what a sender encrypts its frames with.
package org.webrtc;

/**
 * Declares no getNativeFrameEncryptor, unlike WebRTC's interface.
 */
public interface FrameEncryptor {
}
