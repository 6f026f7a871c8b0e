// Stand-in for WebRTC's YuvConverter: texture buffers carry it, but nothing asks them for YUV here.
package org.webrtc;

public class YuvConverter {
}
