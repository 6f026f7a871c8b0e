/*
 * A horizontal color palette that builds one equal-width swatch per color and keeps at most one
 * swatch ringed as selected. setColors replaces the list and rebuilds every swatch, which drops
 * any earlier ring. A tap or selectColor rings the matching swatch and passes its color to the
 * listener. Each swatch's view id holds its color, which is how lookups and callbacks get the
 * value back.
 */
package net.evvotec.anymeeting.ui.features.meeting.annotationtool.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import annotationtool.AnnotationListener
import com.necam.mobilemeetings.R

class PalletLayout : LinearLayout {

    private val colorViews: MutableList<PalletColorView> = mutableListOf()
    /**
     * The same pixel margin is applied on all four sides of every swatch, so neighbouring swatches
     * are spaced by twice this value.
     */
    private val margin: Int = context.resources.getDimensionPixelSize(R.dimen.space_8)
    private var colors: List<Int> = listOf()
    private var listener: AnnotationListener? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = LinearLayout.HORIZONTAL
        // colors is still empty at this point, so the palette starts with no swatches until
        // setColors is called.
        rebuildColors()
    }

    private fun selectView(view: PalletColorView) {
        colorViews.forEach { it.setRingVisible(false) }
        view.setRingVisible(true)
        // The listener is notified on a programmatic selectColor as well as on a tap.
        listener?.onColorSelected(view.id)
    }

    private fun rebuildColors() {
        removeAllViews()
        colorViews.clear()
        for (color in colors) {
            val colorView = PalletColorView(context, null, 0)
            // The color value doubles as the view id
            colorView.id = color
            colorView.findViewById<View>(R.id.circle)
                .background
                .colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            // Zero width with weight 1 splits the row evenly; for example, four colors each get a
            // quarter of the width, less margins.
            colorView.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                gravity = Gravity.CENTER_VERTICAL
                setMargins(
                    margin,
                    margin,
                    margin,
                    margin
                )
            }
            colorView.setOnClickListener { onColorClicked(colorView, it) }
            addView(colorView)
            colorViews.add(colorView)
        }
    }

    private fun onColorClicked(clickedView: PalletColorView, view: View) {
        selectView(clickedView)
    }

    fun selectColor(color: Int) {
        // A color that is not present is ignored with no callback. If the same color appears
        // twice, the first swatch found wins.
        colorViews.find { it.id == color }?.also(::selectView)
    }

    fun setColors(colors: List<Int>) {
        this.colors = colors
        rebuildColors()
    }

    fun setListener(listener: AnnotationListener) {
        this.listener = listener
    }
}
