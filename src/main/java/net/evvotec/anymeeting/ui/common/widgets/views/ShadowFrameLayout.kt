/*
 * Draws a rounded, filled rectangle with a soft shadow as the background. All four settings come
 * from XML attributes. A single ShapeDrawable paints the fill and, through its paint's shadow
 * layer, the blurred shadow. A LayerDrawable insets that shape by the shadow size on every side,
 * which leaves room for the blur inside the view's bounds.
 */
package net.evvotec.anymeeting.ui.common.widgets.views

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.widget.FrameLayout
import com.necam.mobilemeetings.R.styleable
import app.di.modules.getColorAttr
import app.di.modules.getDimensionAttr

class ShadowFrameLayout : FrameLayout {

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val styledAttributes =
            context.obtainStyledAttributes(attrs, styleable.ShadowFrameLayout, 0, 0)

        val fillColor = styledAttributes.getColorAttr(0)
        val shadowColor = styledAttributes.getColorAttr(1)
        val cornerRadius = styledAttributes.getDimensionAttr(2)
        // Truncated to whole pixels, so 4.7 becomes 4. This one value is used for the padding, the
        // inset and the blur radius.
        val shadowSize = styledAttributes.getDimensionAttr(3).toInt()

        val padding = Rect().apply {
            left = shadowSize
            right = shadowSize
            top = shadowSize
            bottom = shadowSize
        }

        val inner = ShapeDrawable().apply {
            setPadding(padding)
            paint.color = fillColor
            // The shadow has no x or y offset, so it spreads evenly on all sides by the blur
            // radius.
            paint.setShadowLayer(
                shadowSize.toFloat(),
                0f,
                0f,
                shadowColor
            )
            // All eight radii are the same value, so every corner has the same curve. The nulls
            // mean the shape has no inner cut-out.
            shape = RoundRectShape(FloatArray(8) { cornerRadius }, null, null)
        }
        val layerDrawable = LayerDrawable(arrayOf<Drawable>(inner)).apply {
            // Without this inset the shape would fill the whole view, and its shadow would fall
            // outside the bounds and be cut off.
            setLayerInset(0, padding.left, padding.top, padding.right, padding.bottom)
        }
        background = layerDrawable
        styledAttributes.recycle()
    }
}
