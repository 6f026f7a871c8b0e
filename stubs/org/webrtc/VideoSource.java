// Stand-in for WebRTC's VideoSource: what a video track is made from; no camera is opened here.
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }
}
