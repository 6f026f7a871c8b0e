/*
 * Shows a floating emoji reaction over the content: showEmoji inflates an icon-and-name view and
 * places it on a given screen rectangle or just below the bottom edge. It then adds the view as a
 * child and starts its animation. With a rectangle, the emoji first grows from that rectangle's
 * size to 1.3 times its natural size. buildFloatAnimator then shrinks it back, fades the name in
 * and lets it rise while swaying sideways. Each call owns one child, which is removed when its
 * animator ends.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.necam.mobilemeetings.R
import app.email.domain.inflateView
import kotlin.math.roundToInt

class EmojiOverlay(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val wrapParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

    private fun View.measuredWidthOf(): Float {
        return this.measuredWidth.toFloat()
    }

    private fun View.measuredHeightOf(): Float {
        return this.measuredHeight.toFloat()
    }

    private fun buildFloatAnimator(emojiView: View): AnimatorSet {
        // Flight time lies between 4000 and 5000 ms, so emojis shown together move at different
        // speeds.
        val duration = 4000 + (Math.random() * 1000).toLong()
        val width = emojiView.measuredWidthOf()
        val desiredMovement = width

        // Sways left and right a random number of times while rising
        val floatLeftRight = ObjectAnimator.ofFloat(emojiView, "translationX",
                emojiView.translationX, emojiView.translationX + desiredMovement)
        // Between 2 and 5 repeats, since random*3 rounds to 0..3. Each leg lasts
        // duration/(reverses+1), so the sway ends with the rise; for example, 4500 ms with 3
        // repeats gives four legs of 1125 ms.
        val reverses = (Math.random() * 3).roundToInt() + 2
        floatLeftRight.run {
            repeatCount = reverses
            setDuration(duration / (reverses + 1))
            repeatMode = ValueAnimator.REVERSE
        }

        // Given one value, the animation starts from the translationY set in showEmoji and ends
        // with the emoji's bottom at the overlay's top edge.
        val floatTopBottom = ObjectAnimator.ofFloat(emojiView, "translationY",
                -emojiView.measuredHeightOf())
        floatTopBottom.duration = duration

        // These undo the rectangle-based scale (or the 1.3 grow) and show the name hidden with
        // alpha 0; without a rectangle, scale and alpha are already 1.
        val animatorX = ObjectAnimator.ofFloat(emojiView, "scaleX", 1.0f).setDuration(250)
        val animatorY = ObjectAnimator.ofFloat(emojiView, "scaleY", 1.0f).setDuration(250)
        val animatorText = ObjectAnimator.ofFloat(emojiView.findViewById(R.id.emojiText), "alpha", 1f)
                .setDuration(250)

        return AnimatorSet().apply {
            playTogether(floatTopBottom, floatLeftRight, animatorX, animatorY, animatorText)
        }
    }

    fun showEmoji(iconId: Int, usernameText: String?, globalRect: RectF?) {
        // Converts the on-screen rectangle into this view's coordinates
        val rect = globalRect?.apply {
            // These are the overlay's own screen coordinates; the caller's RectF is shifted in
            // place, since apply returns that same object.
            val (x, y) = IntArray(2).apply { getLocationOnScreen(this) }
            this.offset(-x.toFloat(), -y.toFloat())
        }

        val emojiView = inflateView(R.layout.emoji_content, false)

        emojiView.findViewById<ImageView>(R.id.emojiIcon)?.apply {
            setImageResource(iconId)
        }

        emojiView.findViewById<TextView>(R.id.emojiText)?.apply {
            if (usernameText != null && usernameText.isNotBlank()) {
                text = usernameText
            } else {
                isVisible = false
            }
        }

        // Both specs are 0, which is MeasureSpec.UNSPECIFIED, so the view reports its natural size
        // before attachment; the scale and position below use it.
        emojiView.measure(0, 0)

        rect?.apply {
            val emojiParent = emojiView.findViewById<View>(R.id.emojiIcon)

            // Scale is taken against the icon alone, so the icon matches the rectangle; for
            // example, a 120 px wide rect over a 60 px icon gives scaleX 2.
            emojiView.scaleX = rect.width() / emojiParent.measuredWidthOf()
            emojiView.scaleY = rect.height() / emojiParent.measuredHeightOf()

            emojiView.translationX = rect.left
            emojiView.translationY = rect.top
        } ?: run {
            // Without a rectangle, the emoji starts just below the bottom edge, horizontally
            // between 0.7 of the overlay width minus half the emoji width and 0.7 of the width;
            // for example, a 1000 px overlay and a 100 px emoji give 650 to 700.
            emojiView.translationY = measuredHeightOf()
            emojiView.translationX = measuredWidthOf() * 0.7f - Math.random().toFloat() / 2 * emojiView.measuredWidthOf()
        }

        addView(emojiView, FrameLayout.LayoutParams(wrapParams))

        val animator = rect?.run {
            val animatorX = ObjectAnimator.ofFloat(emojiView, "scaleX", 1.30f)
            val animatorY = ObjectAnimator.ofFloat(emojiView, "scaleY", 1.30f)
            val emojiText = emojiView.findViewById<View>(R.id.emojiText)
            emojiText.alpha = 0f //hide it at big scale

            val scaleAnimator = AnimatorSet().apply {
                duration = 250
                playTogether(animatorX, animatorY)
            }

            AnimatorSet().apply {
                playSequentially(scaleAnimator, buildFloatAnimator(emojiView))
            }
        } ?: run {
            buildFloatAnimator(emojiView)
        }

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            // Android also calls onAnimationEnd after a cancel, so the child leaves the layout
            // either way.
            override fun onAnimationEnd(animator: Animator) {
                removeView(emojiView)
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }

        })
        animator.start()
    }
}
