// Stand-in for WebRTC's EglRenderer: no EGL surface exists here, so frames are not drawn; while a surface is up it reports the first frame and each new frame size to its RendererEvents.
package org.webrtc;

public class EglRenderer implements VideoSink {
    private RendererCommon.RendererEvents events;
    private GlRectDrawer drawer;
    private boolean hasSurface;
    private boolean frameShown;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private boolean mirror;
    private float layoutAspectRatio;

    public EglRenderer(String name) {
    }

    /**
     * The shared context and config attributes are ignored, since no EGL context is made.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events,
            int[] configAttributes, GlRectDrawer drawer) {
        this.events = events;
        this.drawer = drawer;
    }

    /**
     * Mirror and layout aspect ratio are only stored; no frame is drawn, so neither has any
     * effect.
     */
    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    // The next frame counts as a first frame again.
    public synchronized void clearImage() {
        frameShown = false;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (drawer == null || !hasSurface) {
            return;
        }
        if (!frameShown) {
            frameShown = true;
            if (events != null) {
                events.onFirstFrameRendered();
            }
        }
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        if (width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = width;
            frameHeight = height;
            frameRotation = frame.getRotation();
            if (events != null) {
                events.onFrameResolutionChanged(width, height, frameRotation);
            }
        }
    }

    public synchronized void release() {
        if (drawer != null) {
            drawer.release();
        }
        drawer = null;
        events = null;
        frameShown = false;
        frameWidth = frameHeight = frameRotation = 0;
    }

    /**
     * Takes the place of creating and releasing an EGL surface: frames are reported only while
     * this is set to true.
     */
    synchronized void setSurface(boolean hasSurface) {
        this.hasSurface = hasSurface;
    }
}
