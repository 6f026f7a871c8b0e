/*
 * Narrows a text view to the width of its widest laid-out line. It keeps the height the normal
 * measurement produced. This removes the empty space left at the end when text wraps before the
 * available width.
 */
package net.evvotec.anymeeting.ui.common.widgets.views

import android.content.Context
import android.text.Layout
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.ceil

class WrappedTextView : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs,
        android.R.attr.textViewStyle
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The normal measurement must run first, because it creates the layout whose line widths
        // are read below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val textLayout: Layout = layout

        var maxWidth = 0f

        var currentMax = 0f

        val lineCount = textLayout.lineCount

        for (i in 0 until lineCount) {
            val lineWidth = textLayout.getLineWidth(i)

            // This keeps a running maximum, so widths of 80.2, 120.5 and 95 leave currentMax at
            // 120.5.
            if (lineWidth < currentMax) {
                continue
            }

            currentMax = lineWidth
        }
        maxWidth = currentMax

        // Width of the widest line plus horizontal padding
        val maxWidthCeiled = ceil(maxWidth).toInt() + paddingStart

        // For a widest line of 120.5 with 8 pixels of padding each side, the width is 121 + 8 + 8
        // = 137.
        setMeasuredDimension(maxWidthCeiled + paddingEnd, measuredHeight)
    }
}
