/*
 * Runs a TensorFlow Lite portrait-segmentation model on WebRTC texture frames. segment draws each
 * frame, rotated and flipped, into a 160x160 offscreen framebuffer and reads it back as a bitmap.
 * It then normalizes the bitmap, runs the interpreter and returns a 160x160 float mask with that
 * bitmap and the rotated source size. FrameTimer tracks recent inference times so that, while the
 * source size is unchanged, some frames reuse the previous mask. release frees the interpreter and
 * GL objects.
 */
package segmentation

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.util.Size
import app.gl.FrameBuffer
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.ceil
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame

class PortraitSegmenter(private val context: Context, numThreads: Int, useGpu: Boolean) {
    @Throws(IOException::class)
    private fun loadModelFile(assetManager: AssetManager, modelPath: String): MappedByteBuffer {
        val fileDescriptor = assetManager.openFd(modelPath)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        return fileChannel.map(
            FileChannel.MapMode.READ_ONLY,
            startOffset,
            declaredLength
        )
    }

    private val frameTimer = FrameTimer()
    private val drawer = GlRectDrawer()
    private val frameBuffer = FrameBuffer(GLES20.GL_RGBA)
    private val pixelBuffer = ByteBuffer.allocateDirect(160 * 160 * 4)
    private var lastResult: SegmentationResult? = null
    private var interpreter: Interpreter? = null

    init {
        // setNumThreads returns the same Options object, so run yields the options carrying the
        // GPU delegate when one is requested.
        interpreter = Interpreter(
            loadModelFile(
                context.assets,
                "portraitnet_v37_mobile.tflite"
            ),
            Interpreter.Options().run {
                if (useGpu) {
                    addDelegate(GpuDelegate())
                }

                setNumThreads(numThreads)
            }
        )
    }

    fun release() {
        interpreter?.close()
        interpreter = null
        frameBuffer.release()
        drawer.release()
    }

    fun segment(frame: VideoFrame): SegmentationResult? {
        val srcSize = Size(frame.rotatedWidth, frame.rotatedHeight)
        // Only texture buffers are handled; any other buffer type returns null before timing or
        // inference. These GL calls must run where the texture's GL context is current.
        val inBitmap = frame.buffer.let {
            (it as? TextureBufferImpl)?.let{ texture ->
                val transformMatrix = Matrix(texture.transformMatrix).apply {
                    // Rotating about the centre makes the image upright. The flip offsets
                    // glReadPixels returning the bottom row first, while Bitmap expects the top
                    // row first.
                    preRotate(frame.rotation.toFloat(), 0.5f, 0.5f)
                    preScale(1f, -1f, 0.5f, 0.5f) // Flip vertically.
                }

                val transformMatrixArray = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(transformMatrix)

                frameBuffer.apply {
                    setSize(160, 160)
                    bind()
                }

                drawer.drawOes(texture.textureId, transformMatrixArray, frame.rotatedWidth, frame.rotatedHeight, 0, 0, 160, 160)

                // Both clear calls reset the position to 0, so the read and the bitmap copy each
                // start at the first byte.
                pixelBuffer.clear()
                GLES20.glReadPixels(0, 0, 160, 160, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)
                pixelBuffer.clear()

                Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).apply{
                    copyPixelsFromBuffer(pixelBuffer)
                }
            }
        } ?: return null

        // Because of the &&, shouldSkipFrame is consulted only when a previous result exists for
        // the same rotated size, so a size change always forces inference. A skipped frame gets
        // the old mask paired with the new bitmap.
        if(lastResult?.let{
                it.srcSize == srcSize && frameTimer.shouldSkipFrame()
            } == true) {
            return SegmentationResult(
                lastResult!!.result,
                srcSize,
                160,
                160,
                inBitmap
            )
        }

        frameTimer.markStart()

        val inputImage = TensorImage(org.tensorflow.lite.DataType.FLOAT32).apply {
            load(inBitmap)
        }

        // NormalizeOp computes (x - 127.5) / 127.5, mapping 0..255 to -1..1; for example, 255
        // becomes 1.0.
        val imageProcessor = ImageProcessor.Builder()
            .run{
                add(
                    NormalizeOp(127.5f, 127.5f)
                )
            }
            .build()

        val inputBuffer = imageProcessor.process(inputImage).buffer

        // One [1,160,160,1] float buffer is created per output tensor, keyed by index as
        // runForMultipleInputsOutputs expects.
        val outputs = hashMapOf<Int, TensorBuffer>().apply{
            for (i in 0 until (interpreter?.outputTensorCount ?: 0)) {
                put(i, TensorBuffer.createFixedSize(intArrayOf(
                    1, 160, 160, 1
                ), org.tensorflow.lite.DataType.FLOAT32))
            }
        }

        val outputBuffers = outputs.mapValues { it.value.buffer }

        interpreter?.runForMultipleInputsOutputs(
            arrayOf(inputBuffer),
            outputBuffers
        )

        // Only output 1 becomes the mask, 160*160 = 25600 floats; if that output is absent, null
        // is stored and returned.
        lastResult = outputs[1]?.floatArray?.let {
            SegmentationResult(
                it,
                srcSize,
                160,
                160,
                inBitmap
            )
        }

        frameTimer.recordElapsed()

        return lastResult
    }

    private class FrameTimer {
        private val frameDurations = LongArray(3)
        private var writeIndex = 0
        private var startTimeMillis = 0L
        private var skipRemaining = 0

        fun recordElapsed() {
            // The index advances before writing, so the first sample lands in slot 1. Unfilled
            // slots stay 0 and lower the average.
            writeIndex = (writeIndex + 1) % frameDurations.size
            frameDurations[writeIndex] = System.currentTimeMillis() - startTimeMillis
        }

        fun markStart() {
            startTimeMillis = System.currentTimeMillis()
        }

        // Skips a number of frames that grows with the recent average inference time.
        fun shouldSkipFrame(): Boolean {
            // Post-decrement: with skipRemaining at 2 this returns true twice, then false, leaving
            // -1 before recomputing.
            if (skipRemaining-- > 0) {
                return true
            }

            val avgDurationMillis = frameDurations.sum() / frameDurations.size.toDouble()
            // For example, durations of 60, 60 and 60 average 60, and 60 / 28.57 gives 2.1, ceil
            // 3, minus 1, so 2 frames are skipped. The count is capped at 10, and an average of 0
            // gives -1, so no skip follows.
            skipRemaining = (ceil(avgDurationMillis / 28.571428571428573)
                .toInt() - 1).coerceAtMost(10)

            return false
        }
    }
}
