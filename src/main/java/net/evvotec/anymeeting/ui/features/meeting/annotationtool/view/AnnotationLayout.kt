/*
 * An annotation toolbar that forwards user events to an AnnotationController. The close button
 * reports closing. The embedded palette reports color picks back to this view, which passes them
 * on as draw color changes. Until setListener is called, both kinds of event are dropped.
 */
package net.evvotec.anymeeting.ui.features.meeting.annotationtool.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import annotationtool.AnnotationController
import annotationtool.AnnotationListener
import com.necam.mobilemeetings.R

class AnnotationLayout : ConstraintLayout, AnnotationListener {

    private var listener: AnnotationController? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.layout_annotation, this)
        findViewById<ImageView>(R.id.pencilCloseButton).setOnClickListener(this::onCloseClicked)
        // The palette is registered here in the constructor, so picks made before a controller is
        // set reach onColorSelected and are silently discarded.
        findViewById<PalletLayout>(R.id.palletLayout).setListener(this)
    }

    fun setListener(listener: AnnotationController) {
        this.listener = listener
    }

    internal fun onCloseClicked(view: View) {
        listener?.onAnnotationClosed()
    }

    /**
     * The color arrives as the palette swatch's view id, which PalletLayout sets to the color
     * value itself.
     */
    override fun onColorSelected(color: Int) {
        listener?.onDrawColorChanged(color)
    }
}
