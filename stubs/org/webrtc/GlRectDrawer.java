// Stand-in for WebRTC's GlRectDrawer: draws an external (OES) texture into a viewport with GLES20.
package org.webrtc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import java.nio.FloatBuffer;

public class GlRectDrawer {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 texCoord;\n"
            + "uniform mat4 texMatrix;\n"
            + "varying vec2 uv;\n"
            + "void main() {\n"
            + "  gl_Position = position;\n"
            + "  uv = (texMatrix * texCoord).xy;\n"
            + "}\n";
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 uv;\n"
            + "uniform samplerExternalOES tex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex, uv);\n"
            + "}\n";
    // A full-viewport quad as a triangle strip, and the texture corners it maps to.
    private static final FloatBuffer QUAD = GlUtil.createFloatBuffer(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
    private static final FloatBuffer TEX_COORDS = GlUtil.createFloatBuffer(new float[] {0, 0, 1, 0, 0, 1, 1, 1});

    private GlShader shader;

    /**
     * frameWidth and frameHeight are ignored, and only OES drawing is offered, with no RGB or YUV
     * drawing as in WebRTC's drawer.
     */
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
            int viewportY, int viewportWidth, int viewportHeight) {
        if (shader == null) {
            shader = new GlShader(VERTEX_SHADER, OES_FRAGMENT_SHADER);
        }
        shader.useProgram();
        int position = shader.getAttribLocation("position");
        int texCoord = shader.getAttribLocation("texCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("texMatrix"), 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GlUtil.checkNoGLES2Error("drawOes");
    }

    public void release() {
        if (shader != null) {
            shader.release();
            shader = null;
        }
    }
}
