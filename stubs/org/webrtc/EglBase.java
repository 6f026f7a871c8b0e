// Stand-in for WebRTC's EglBase: no EGL display or surface is made here; it hands out the context object renderers and codec factories share.
package org.webrtc;

public class EglBase {
    /**
     * Declares no getNativeEglContext, unlike WebRTC's context.
     */
    public interface Context {
    }

    // EGL config attributes: none, as no EGL config is chosen here.
    public static final int[] CONFIG_PLAIN = {};

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
