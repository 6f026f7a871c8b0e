// Stand-in for WebRTC's CameraVideoCapturer: a capturer of one camera, with the camera's events.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Has no onCameraFreezed or onFirstFrameAvailable, unlike WebRTC's handler.
     */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraOpening(String cameraName);

        void onCameraClosed();
    }
}
