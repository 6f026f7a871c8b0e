/*
 * Paints each animated colour as the draggable container's background.
 */
package ui.videoout

import android.animation.ValueAnimator
import android.widget.FrameLayout
import net.evvotec.anymeeting.ui.features.meeting.videoout.view.DraggableViewContainer

class ColorAnimationListener(container: DraggableViewContainer) : ValueAnimator.AnimatorUpdateListener {
    private val container: FrameLayout = container
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        // The cast only works when the animator produces Int values, as ofArgb does.
        container.setBackgroundColor(valueAnimator.animatedValue as Int)
    }
}
