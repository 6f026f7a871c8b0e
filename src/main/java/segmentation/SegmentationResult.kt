/*
 * Bundles a segmentation output array with source size, mask dimensions and bitmap.
 */
package segmentation

import android.graphics.Bitmap
import android.util.Size

class SegmentationResult(
    val result: FloatArray,
    val srcSize: Size,
    val width: Int,
    val height: Int,
    val frame: Bitmap
)
