/*
 * Wraps one GL framebuffer object and one colour texture attached to it, so drawing can render
 * offscreen and the result can be read from textureId. setSize creates both objects lazily on its
 * first call and only reallocates the texture storage on later size changes. bind directs drawing
 * to it. release deletes both and zeroes every field, after which setSize starts over.
 */
package app.gl

import android.opengl.GLES20
import org.webrtc.GlUtil

/**
 * An offscreen GL frame buffer drawing into a 2D texture of [pixelFormat] (e.g. GL_RGBA). The
 * texture is (re)allocated by [setSize]; all methods must run on the thread that owns the GL
 * context.
 */
class FrameBuffer(private val pixelFormat: Int) {
    /**
     * Zero means not yet created; GL never hands out zero as a name, so it doubles as the unset
     * marker.
     */
    var frameBufferId = 0
        private set
    var textureId = 0
        private set
    /**
     * Width and height start at zero, so the first valid setSize never takes the early return.
     */
    var width = 0
        private set
    var height = 0
        private set

    fun setSize(width: Int, height: Int) {
        // Zero or negative sizes throw IllegalArgumentException before any GL call.
        require(width > 0 && height > 0) { "Invalid size: ${width}x$height" }
        // Same size as now means nothing to reallocate, e.g. setSize(640, 480) twice allocates
        // storage once.
        if (width == this.width && height == this.height) return
        this.width = width
        this.height = height

        // Created once and reused across resizes; linear filtering without mipmaps plus edge
        // clamping keeps non-power-of-two sizes usable under OpenGL ES 2.0.
        if (textureId == 0) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            textureId = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat())
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        }
        if (frameBufferId == 0) {
            val ids = IntArray(1)
            GLES20.glGenFramebuffers(1, ids, 0)
            frameBufferId = ids[0]
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // A null data pointer allocates storage without filling it; ES 2.0 requires the internal
        // format and the format to match, so pixelFormat is passed for both.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat,
            GLES20.GL_UNSIGNED_BYTE, null)
        // Leaves texture target bound to 0 rather than to this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Throws if a GL error is pending, e.g. from an unsupported pixelFormat.
        GlUtil.checkNoGLES2Error("FrameBuffer.setSize")

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
        // Re-attached on every resize because the texture storage was just replaced.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, textureId, 0)
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Checked after unbinding, so a failure throws with the default framebuffer bound.
        check(status == GLES20.GL_FRAMEBUFFER_COMPLETE) { "Frame buffer not complete: $status" }
    }

    /** Makes this the draw target, with a viewport of its size. */
    fun bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
        // The viewport matches the texture so draws cover it exactly; drawing stays here until the
        // caller binds another framebuffer.
        GLES20.glViewport(0, 0, width, height)
    }

    fun release() {
        // Only ids that exist are deleted, so a second release makes no GL calls.
        if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        if (frameBufferId != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(frameBufferId), 0)
        textureId = 0
        frameBufferId = 0
        // A zero size makes the next setSize reallocate everything.
        width = 0
        height = 0
    }
}
