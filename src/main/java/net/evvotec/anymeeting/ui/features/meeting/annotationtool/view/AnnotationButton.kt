/*
 * A frame layout that inflates its own button layout and, while loading, swaps its pencil image
 * for a progress spinner.
 */
package net.evvotec.anymeeting.ui.features.meeting.annotationtool.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.necam.mobilemeetings.R

class AnnotationButton : FrameLayout {

    /**
     * The zero default style delegates to the second constructor, so XML inflation always inflates
     * the child layout.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.view_annotation_button, this)
    }

    /**
     * The two children always take opposite states: loading shows only the spinner, and otherwise
     * only the pencil shows.
     */
    fun setLoading(loading: Boolean) {
        findViewById<ImageView>(R.id.pencilOpenButton).visibility = if (loading) GONE else VISIBLE
        findViewById<ProgressBar>(R.id.progressBar).visibility = if (loading) VISIBLE else GONE
    }
}
