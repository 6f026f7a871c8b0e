// Stand-in for WebRTC's GlUtil: GLES20 helpers.
package org.webrtc;

import android.opengl.GLES20;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {
    public static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    public static void checkNoGLES2Error(String message) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            // Out-of-memory errors also get a plain RuntimeException here, while WebRTC throws
            // GlOutOfMemoryException.
            throw new RuntimeException(message + ": GLES20 error " + error);
        }
    }
}
