// Stand-in for WebRTC's VideoDecoder: what a decoder factory hands out; nothing is decoded here.
package org.webrtc;

public interface VideoDecoder {
}
