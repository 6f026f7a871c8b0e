// Stand-in for WebRTC's VideoSource: what a video track is made from; a capturer's reports pass
// through the source's video processor, if one is set.
package org.webrtc;

public class VideoSource {
    private VideoProcessor videoProcessor;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor processor = videoProcessor;
            if (processor != null) processor.onCapturerStarted(success);
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor processor = videoProcessor;
            if (processor != null) processor.onCapturerStopped();
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor processor = videoProcessor;
            // With no processor set, the frame goes nowhere here; the library's source passes it
            // on to its tracks either way.
            if (processor != null) processor.onFrameCaptured(frame);
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void setVideoProcessor(VideoProcessor newProcessor) {
        videoProcessor = newProcessor;
    }
}
