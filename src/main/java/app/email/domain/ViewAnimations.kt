package app.email.domain

import android.animation.Animator
import android.content.res.Resources
import android.view.View
import android.view.ViewPropertyAnimator
import app.meeting.video2.ActionRunnable

/**
 * Zero means not loaded yet; shared by every view in the process once read from resources.
 */
private var cachedShortAnimTime: Long = 0L

/**
 * Animate fade in
 */
fun View.fadeIn(duration: Long = 0L, delay: Long = 0L, listener: ((isCancelled: Boolean) -> Unit)? = null)
        : ViewPropertyAnimator {
    // Starts fully transparent and visible so the alpha animation is actually seen.
    alpha = 0f
    visibility = View.VISIBLE
    return animate()
        .alpha(1f)
        .withVisibilityListener(ShowAnimationCallback(listener)).apply {
            // Zero or negative keeps the animator's default duration or no start delay.
            if (duration > 0L) setDuration(duration)
            if (delay > 0L) startDelay = delay
            start()
        }
}

/**
 * Animate fade out
 */
fun View.fadeOut(duration: Long = 0L,
                 delay: Long = 0L,
                 listener: ((isCancelled: Boolean) -> Unit)? = null)
        : ViewPropertyAnimator {
    // Fade out leaves visibility unchanged; the view stays in layout at zero alpha.
    alpha = 1f
    return animate()
        .alpha(0f)
        .withVisibilityListener(HideAnimationCallback(listener)).apply {
            if (duration > 0L) setDuration(duration)
            if (delay > 0L) startDelay = delay
            start()
        }
}

/**
 * Animates the slide-in of the view in the vertical axis
 * @param heightFrom Distance above the view's position from which the slide starts
 * @param heightTo Translation Y at which the slide ends
 * @param afterAnimation Optional function to be called after animation ends
 */
fun View.slideIn(heightFrom: Float, heightTo: Float, afterAnimation: (() -> Unit)?) {
    // Negative offset puts the view above its resting place before sliding down to heightTo.
    translationY = -heightFrom
    animate()
        .translationY(heightTo)
        .setDuration(getShortAnimTime(resources))
        .withEndAction(afterAnimation?.let { ActionRunnable(it, 2) })
        .start()
}

/**
 * Animates the change of visibility for the view. Uses the cached short animation time.
 * @param visible If true then view will be visible otherwise will be invisible
 * @param startTranslationY If true the hidden position is above the view, otherwise below it
 * @param marginTop Dimension resource used as the view's height if it is 0-measured initially
 */
private fun View.animateVisibility(visible: Boolean,
                                   startTranslationY: Boolean,
                                   marginTop: Int?) {
    val toAlpha = if (visible) 1f else 0f
    // Hidden target is one view height above or below; an unmeasured view with no fallback
    // resource gets zero.
    val toTranslationY = if (visible) 0f
        else if (startTranslationY) -getMeasuredHeightOrFallback(marginTop)
        else getMeasuredHeightOrFallback(marginTop)

    when {
        // No visibility change is pending, so the end state is applied instantly without
        // animating.
        visible == (visibility == View.VISIBLE) -> {
            // If visible == true & current visibility == Visible then nothing to animate in the UI
            // if visible == false & current visibility == Invisible then nothing to animate in the UI
            alpha = toAlpha
            translationY = toTranslationY
        }
        else -> {
            // Animates transition between Invisible and Visible
            animate()
                .alpha(toAlpha)
                .translationY(toTranslationY)
                .setDuration(getShortAnimTime(resources))
                .withStartAction(ViewActionRunnable(this, 0))
                .withEndAction(AnimationEndAction(visible, this))
                .start()
        }
    }
}

/**
 * Changes visibility for the view. Supports short smooth transition from Invisible to Visible and vice versa.
 * @param visible Visible value
 * @param marginTop Optional margin for view's animation measurement if it is 0-measured initially
 */
fun View.setVisibleAnimated(visible: Boolean,
                            marginTop: Int? = null) {
    animateVisibility(visible, false, marginTop)
}

/**
 * Shows view's visibility with sliding animation
 * @param visible Visible value
 */
fun View.showWithAnimation(visible: Boolean,
                           marginTop: Int? = null) {
    // Always passes null for the fallback, so marginTop here has no effect.
    this.animateVisibility(visible, false, null)
}

fun View.hideWithAnimation(visible: Boolean,
                           marginTop: Int? = null) {
    // Hides towards the top; marginTop is ignored as in showWithAnimation.
    this.animateVisibility(visible, true, null)
}

/**
 * Returns cached short animation time if set, or gets it from [Resources] and stores it in cache
 * @param resources To get android.R.integer.config_shortAnimTime
 */
private fun getShortAnimTime(resources: Resources?): Long {
    // Retries while the value is zero, so a null resources call is not cached permanently.
    if (cachedShortAnimTime <= 0L) {
        cachedShortAnimTime = resources?.getInteger(android.R.integer.config_shortAnimTime)?.toLong() ?: 0L
    }
    return cachedShortAnimTime
}

/**
 * Returns view's measured height, or the dimension given by marginTop if the view is not measured yet.
 * @param marginTop For invisible view to calculate scrolling to value for animation with translationY
 */
private fun View.getMeasuredHeightOrFallback(marginTop: Int?): Float {
    // A measured view uses its height; otherwise the dimension resource, e.g. 0 measured with a
    // 48px dimen gives 48.
    return if (measuredHeight > 0 || marginTop == null) measuredHeight.toFloat()
    else resources.getDimensionPixelSize(marginTop).toFloat()
}

/**
 * Dedicated extension function for the purpose of simplification boolean returned in the listener.
 * @param listener Accepts a boolean as input parameter: true when the animation ended, false when it was cancelled.
 */
fun ViewPropertyAnimator.withVisibilityListener(listener: (Boolean) -> Unit)
        : ViewPropertyAnimator =
            setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator) {
                }
                override fun onAnimationEnd(p0: Animator) {
                    // End reports true, cancel false; note cancellation is followed by an end
                    // callback too, so both fire.
                    listener.invoke(true)
                }
                override fun onAnimationCancel(p0: Animator) {
                    listener.invoke(false)
                }
                override fun onAnimationStart(p0: Animator) {
                }
            })
