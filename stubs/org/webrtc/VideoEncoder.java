// Stand-in for WebRTC's VideoEncoder: what an encoder factory hands out; nothing is encoded here.
package org.webrtc;

public interface VideoEncoder {
}
