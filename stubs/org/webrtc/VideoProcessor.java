// Stand-in for WebRTC's VideoProcessor: sees captured frames and hands them on to its sink.
package org.webrtc;

public interface VideoProcessor {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);

    void setSink(VideoSink sink);
}
