/*
 * Blurs the segmentation bitmap with a RenderScript intrinsic, then has AlphaBlendRenderer draw
 * the incoming frame, the mask and the blurred bitmap into an RGBA framebuffer. The result is
 * returned as a new WebRTC texture frame. Input and output allocations persist across calls and
 * are rebuilt only when the bitmap's byte count changes. release frees the GL objects, the script,
 * the RenderScript context and the cached allocations.
 */
package blur

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.os.Handler
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import app.gl.AlphaBlendRenderer
import app.gl.FrameBuffer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter
import segmentation.SegmentationResult

class BlurProcessor(context: Context, radius: Float = 12f) {

    private val renderScript = RenderScript.create(context)
    private val blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript)).apply {
        setRadius(radius)
    }

    private val frameConverter = AlphaBlendRenderer()
    private val yuvConverter = YuvConverter()
    private val textureFrame = FrameBuffer(GLES20.GL_RGBA)

    private var cachedInput: Allocation? = null
    private var cachedOutput: Allocation? = null

    fun blurFrame(frame: VideoFrame, segmentation: SegmentationResult?, handler: Handler?): VideoFrame? {
        val mask = segmentation?.result
        // Returns null rather than the original frame when the segmentation, its mask or the
        // handler is missing, or when the mask is empty.
        if (segmentation == null || mask == null || mask.isEmpty() || handler == null) return null

        val bitmap: Bitmap = segmentation.frame

        // Recreate the allocation only if the bitmap size has changed. If not, overwrite the input allocation
        if (cachedInput == null || cachedInput?.bytesSize != bitmap.byteCount) {
            // Output is typed from input, so both are replaced together to keep their sizes equal.
            cachedInput?.destroy()
            cachedOutput?.destroy()
            cachedInput = Allocation.createFromBitmap(renderScript, bitmap)
            cachedOutput = Allocation.createTyped(renderScript, cachedInput?.type)
        } else cachedInput?.copyFrom(bitmap)

        val input = cachedInput!!
        val output = cachedOutput!!

        blurScript.setInput(input)
        blurScript.forEach(output)
        // The blur result is written back into segmentation.frame itself.
        output.copyTo(bitmap)

        textureFrame.setSize(frame.rotatedWidth, frame.rotatedHeight)
        textureFrame.bind()

        frameConverter.run {
            uploadAlphaMask(segmentation.result, segmentation.width, segmentation.height)
            uploadBackground(bitmap)
            drawFrame(frame)
        }

        // The frame uses an identity matrix, the RGB type and a no-op release callback. The
        // texture stays owned by textureFrame and is drawn into again on the next call. Rotation
        // is 0 because the size is already the rotated one.
        val buffer = TextureBufferImpl(frame.rotatedWidth, frame.rotatedHeight, VideoFrame.TextureBuffer.Type.RGB, textureFrame.textureId, Matrix(), handler, yuvConverter, Runnable { })
        return VideoFrame(buffer, 0, frame.timestampNs)
    }

    fun release() {
        textureFrame.release()
        frameConverter.release()
        blurScript.destroy()
        renderScript.destroy()
        cachedInput?.destroy()
        cachedOutput?.destroy()
    }
}
