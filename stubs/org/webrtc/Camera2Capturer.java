// Stand-in for WebRTC's Camera2Capturer: opens and closes the camera through Android's CameraManager
// on the capture thread and reports it to its observer and events handler; it delivers no frames.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

public class Camera2Capturer implements CameraVideoCapturer {
    private final String cameraName;
    private final CameraEventsHandler eventsHandler;
    private final CameraManager cameraManager;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private CameraDevice camera;

    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Width, height and framerate are ignored here, while WebRTC's capturer picks its capture
        // format from them.
        eventsHandler.onCameraOpening(cameraName);
        try {
            cameraManager.openCamera(cameraName, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    camera = device;
                    // Success is reported as soon as the device opens. No capture session is made,
                    // so onFrameCaptured is never called from here.
                    capturerObserver.onCapturerStarted(true);
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                    camera = null;
                    eventsHandler.onCameraDisconnected();
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                    camera = null;
                    eventsHandler.onCameraError("Camera device error " + error);
                    capturerObserver.onCapturerStarted(false);
                }
            }, surfaceTextureHelper.getHandler());
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            eventsHandler.onCameraError(String.valueOf(e.getMessage()));
            capturerObserver.onCapturerStarted(false);
        }
    }

    @Override
    public void stopCapture() {
        if (camera != null) {
            camera.close();
            camera = null;
            capturerObserver.onCapturerStopped();
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
