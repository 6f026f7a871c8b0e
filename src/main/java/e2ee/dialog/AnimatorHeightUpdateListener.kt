/*
 * Drives a view's height from a ValueAnimator's Int values and runs an optional callback when an
 * update reaches the target height.
 */
package e2ee.dialog

import android.animation.ValueAnimator
import android.view.View

class AnimatorHeightUpdateListener(
    private val view: View,
    private val targetHeight: Int,
    private val onAnimationEnd: (() -> Unit)?
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {

        // The animator must produce Int values, or this cast throws.
        val value = animation.animatedValue as Int
        val layoutParams = view.layoutParams
        layoutParams.height = value
        // Assigning layoutParams back makes the view request a new layout at the new height.
        view.layoutParams = layoutParams

        // Needs exact equality, so an animator whose values never equal targetHeight never runs
        // the callback.
        if (value == targetHeight) {
            onAnimationEnd?.invoke()
        }

    }
}
