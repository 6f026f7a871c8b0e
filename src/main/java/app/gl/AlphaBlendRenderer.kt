/*
 * Composites a video frame over a background image through a per-pixel alpha mask, using OpenGL ES
 * 2.0 on the caller's current context. uploadAlphaMask builds the program on its first call, binds
 * the quad attributes and loads the mask into texture unit 1. uploadBackground loads a bitmap into
 * unit 2, and drawFrame binds the frame's external texture to unit 0 and draws. drawFrame neither
 * selects the program nor sets attributes, so it relies on uploadAlphaMask having run first.
 * release frees the program and both textures, so a later upload starts afresh.
 */
package app.gl

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.webrtc.GlShader
import org.webrtc.GlUtil
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame

class AlphaBlendRenderer {
    companion object {
        /**
         * Mixes background and video per pixel by an alpha that is smoothed with cubic B-spline
         * weights over the 4x4 mask texels around the coordinate, then divided by the summed
         * weights. normaliseAlpha maps mask values from 0.5..1.0 onto 0..1 and clamps the rest:
         * 0.75 gives (0.75 - 0.5) * 2 = 0.5, an even blend, while anything at or below 0.5 shows
         * only background. The mask is uploaded as GL_ALPHA, so its value is read from the .a
         * channel.
         */
        private val alphaFragmentShader: String = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 tc;
            varying vec2 n_tc;
            uniform samplerExternalOES tex;
            uniform sampler2D alpha_tex;
            uniform sampler2D bg_tex;
            uniform float f_width;
            uniform float f_height;
            uniform float texel_size_x;
            uniform float texel_size_y;

            float bSpine(float x) {
                float f = x;
                if (f < 0.0) {
                    f = -f;
                }
                if (f >= 0.0 && f <= 1.0) {
                    return (2.0 / 3.0) + 0.5 * f * f * f - f * f;
                } else if (f >= 1.0 && f <= 2.0) {
                    return 1.0 / 6.0 * pow(2.0 - f, 3.0);
                }
                return 1.0;
            }

            float normaliseAlpha(vec4 color, float min, float mult) {
                return clamp((color.a - min) * mult, 0.0, 1.0);
            }

            float texInterpolate(sampler2D texture, vec2 coord, float min, float mult) {
                float nSum = 0.0;
                float nDenom = 0.0;
                float fractX = fract(coord.x * f_width);
                float fractY = fract(coord.y * f_height);
                
                for (int m = -1; m <= 2; m++) {
                    for (int n = -1; n <= 2; n++) {
                        vec4 texData = texture2D(texture, coord + vec2(texel_size_x * float(m), texel_size_y * float(n)));
                        float data = normaliseAlpha(texData, min, mult);
                        float f1 = bSpine(float(m) - fractX);
                        vec4 vecCoef1 = vec4(f1, f1, f1, f1);
                        float f2 = bSpine(-float(n) - fractY);
                        vec4 vecCoef2 = vec4(f2, f2, f2, f2);
                        
                        float coef = (vecCoef1 * vecCoef2).a;
                        nSum = nSum + (data * coef);
                        nDenom = nDenom + coef;
                    }
                }
                return nSum / nDenom;
            }
            
            void main() {
                float alpha = texInterpolate(alpha_tex, n_tc, 0.5, 2.0);
                vec4 bgColor = texture2D(bg_tex, n_tc);
                vec4 texColor = texture2D(tex, tc);
                gl_FragColor = mix(bgColor, texColor, alpha);
            }
        """.trimIndent()

        /**
         * Quad in clip space ordered bottom-left, bottom-right, top-left, top-right, so a
         * four-vertex triangle strip covers the viewport with two triangles.
         */
        private val vertexBuffer = GlUtil.createFloatBuffer(
            floatArrayOf(
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f
            )
        )

        private val texCoordBuffer = GlUtil.createFloatBuffer(
            floatArrayOf(
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f
            )
        )

        // Texture matrix for the alpha mask.
        private val flipMatrix = Matrix().apply {
            // Flip vertically around the texture center.
            preScale(1f, -1f, 0.5f, 0.5f)
        }.let { matrix ->
            RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix)
        }
    }

    /**
     * Null until the first uploadAlphaMask call; the four locations below are read at that point
     * and stay 0 before it.
     */
    private var shader: GlShader? = null
    private var posLocation = 0
    private var texCoordLocation = 0
    private var texMatrixLocation = 0
    private var alphaMatrixLocation = 0

    // Handles for OpenGL constructs.
    private var alphaTextureId = 0
    /**
     * A texture id of 0 means not yet generated. Each upload generates its id once and then reuses
     * it, and release sets both ids back to 0.
     */
    private var backgroundTextureId = 0

    /**
     * The size uniforms are written only when the program is built, so later masks are expected to
     * keep the first call's width and height. array is read as width * height values, one per
     * texel, each from 0 to 1.
     */
    fun uploadAlphaMask(array: FloatArray, width: Int, height: Int) {
        var shader = shader
        if (shader == null) {
            // Build the program once and set the uniforms that depend on the mask size.
            val vertexShader = """
                varying vec2 tc;
                varying vec2 n_tc;
                attribute vec4 in_pos;
                attribute vec4 in_tc;
                uniform mat4 tex_mat;
                uniform mat4 tex_mat_a;
                void main() {
                  gl_Position = in_pos;
                  tc = (tex_mat * in_tc).xy;
                  n_tc = (tex_mat_a * in_tc).xy;
                }
            """.trimIndent()
            // Fixes the sampler units as video on 0, mask on 1 and background on 2, which the
            // glActiveTexture calls in drawFrame, uploadAlphaMask and uploadBackground match.
            shader = GlShader(vertexShader, alphaFragmentShader).also {
                this.shader = it
                it.useProgram()
                GLES20.glUniform1i(it.getUniformLocation("tex"), 0)
                GLES20.glUniform1i(it.getUniformLocation("alpha_tex"), 1)
                GLES20.glUniform1i(it.getUniformLocation("bg_tex"), 2)
                GLES20.glUniform1f(it.getUniformLocation("f_width"), width.toFloat())
                GLES20.glUniform1f(it.getUniformLocation("f_height"), height.toFloat())
                // Step between neighbouring texels in texture coordinates, used by the shader's
                // 4x4 loop; a mask 256 wide gives 1 / 256 = 0.00390625.
                GLES20.glUniform1f(it.getUniformLocation("texel_size_x"), 1f / width.toFloat())
                GLES20.glUniform1f(it.getUniformLocation("texel_size_y"), 1f / height.toFloat())
                GlUtil.checkNoGLES2Error("Create shader")
                texMatrixLocation = it.getUniformLocation("tex_mat")
                alphaMatrixLocation = it.getUniformLocation("tex_mat_a")
                posLocation = it.getAttribLocation("in_pos")
                texCoordLocation = it.getAttribLocation("in_tc")
            }
        }
        // Selecting the program here leaves it current for a following drawFrame.
        shader.useProgram()
        GLES20.glEnableVertexAttribArray(posLocation)
        // Each vertex reads two tightly packed floats (stride 0) straight from the static buffer.
        GLES20.glVertexAttribPointer(
            posLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            vertexBuffer
        )
        GLES20.glEnableVertexAttribArray(texCoordLocation)
        GLES20.glVertexAttribPointer(
            texCoordLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            texCoordBuffer
        )
        GlUtil.checkNoGLES2Error("Prepare shader")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        if (alphaTextureId == 0) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            alphaTextureId = ids[0]
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTextureId)
        // Nearest filtering gives the shader exact texel values, since it does its own cubic
        // interpolation; edge clamping makes neighbours beyond the border repeat the edge texel.
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_NEAREST
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // Have to adapt the FloatArray to a ByteBuffer containing each alpha value on a single byte.
        val intAlpha = ByteBuffer.wrap(
            ByteArray(array.size) {
                (array[it] * 255).toInt().toByte()
            }
        ).apply {
            order(ByteOrder.nativeOrder())
            position(0)
        }
        // Each value was truncated to one byte: 0.5 * 255 = 127.5 gives 127, and 1.0 gives 255,
        // which is stored as signed -1 and read by GL as unsigned 255. The image is specified
        // again on every call.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, width, height, 0,
            GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, intAlpha
        )
        GlUtil.checkNoGLES2Error("load alpha texture")
        // Vertically flipped coordinates for the alpha mask.
        GLES20.glUniformMatrix4fv(alphaMatrixLocation, 1, false, flipMatrix, 0)
        GlUtil.checkNoGLES2Error("bind alpha matrix")
    }

    /**
     * Loads the bitmap into unit 2, which the shader samples directly as bg_tex through n_tc,
     * hence linear filtering. The texture takes the bitmap's own size and format.
     */
    fun uploadBackground(bitmap: Bitmap) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        if (backgroundTextureId == 0) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            backgroundTextureId = ids[0]
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTextureId)
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GlUtil.checkNoGLES2Error("load background texture")
    }

    /**
     * Only texture-backed frames are drawn; any other buffer type returns without drawing.
     */
    fun drawFrame(frame: VideoFrame) {
        val buffer = frame.buffer
        if (buffer !is VideoFrame.TextureBuffer) {
            return
        }
        // setup shader
        val viewportWidth: Int = frame.rotatedWidth
        val viewportHeight: Int = frame.rotatedHeight
        // Turns the frame's texture transform about the texture centre by the frame rotation
        // before converting it to the 4x4 form for tex_mat. With rotation 90, a 640 by 480 buffer
        // draws into a viewport of 480 by 640.
        val frameMatrix = buffer.transformMatrix.apply {
            preRotate(frame.rotation.toFloat(), 0.5f, 0.5f)
        }

        val finalMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(frameMatrix)
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, finalMatrix, 0)

        // draw the main image
        val texOesId = buffer.textureId
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texOesId)

        // draw rectangle: TRIANGLE_STRIP with 4 vertices starting at first
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Unbinds only the video texture; the mask and background stay bound on units 1 and 2 for
        // the next frame.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    }

    /**
     * OpenGL ignores an id of 0 in glDeleteTextures, so this also works when a texture was never
     * created. The next uploadAlphaMask then rebuilds the program and its size uniforms.
     */
    fun release() {
        shader?.also {
            it.release()
            shader = null
        }
        GLES20.glDeleteTextures(2, intArrayOf(alphaTextureId, backgroundTextureId), 0)
        alphaTextureId = 0
        backgroundTextureId = 0
    }
}
