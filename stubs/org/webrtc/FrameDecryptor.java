// Stand-in for WebRTC's FrameDecryptor: what a receiver decrypts its frames with.
package org.webrtc;

/**
 * Declares no getNativeFrameDecryptor, unlike WebRTC's interface.
 */
public interface FrameDecryptor {
}
