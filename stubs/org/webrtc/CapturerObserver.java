// Stand-in for WebRTC's CapturerObserver: where a capturer reports its start, its stop and its frames.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
