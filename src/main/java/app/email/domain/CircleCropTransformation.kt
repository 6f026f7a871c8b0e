/*
 * Picasso transformation that crops a bitmap to its centred square and paints it as an antialiased
 * circle on a new bitmap of that side.
 */
package app.email.domain

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Draw the image as a circle.
 */
class CircleCropTransformation : Transformation {

    /**
     * The key is fixed, so every use of this transformation shares one cache identity.
     */
    override fun key(): String = "circle"

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // Example: a 200x100 source gives size 100 and a crop origin of x=50, y=0.
        val resized = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)

        if (resized != source) {
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(size, size, source.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            shader = BitmapShader(resized, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            isAntiAlias = true
        }

        // The radius is half the side, so the circle touches all four edges.
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        resized.recycle()

        return bitmap
    }
}
