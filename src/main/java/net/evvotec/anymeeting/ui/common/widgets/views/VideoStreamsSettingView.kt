/*
 * Edits a whole-number count in a text field, using minus and plus buttons and direct typing.
 * Every change made with a button, and the typed value when the field loses focus, goes to one
 * change listener as an Int. The buttons clear focus first, so a typed value is reported before
 * the stepped one. Text that is empty or has non-digits makes the buttons do nothing.
 */
package net.evvotec.anymeeting.ui.common.widgets.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.necam.mobilemeetings.R
import kotlinx.android.synthetic.main.layout_multiply_video_streams.view.*
import app.email.domain.FocusChangeListener

class VideoStreamsSettingView : ConstraintLayout {

    private var changeListener: ((Int) -> Unit)? = null

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        inflate(context, R.layout.layout_multiply_video_streams, this)
        multiplyVideoFactor.setText("0")
        minusImage.setOnClickListener { decrement(it) }
        plusImage.setOnClickListener { increment(it) }
        multiplyVideoFactor.onFocusChangeListener = FocusChangeListener(FocusLossHandler())
    }

    private fun decrement(view: View) {
        // Clearing focus runs the focus-loss handler first, which reports any typed value before
        // the new one is reported.
        multiplyVideoFactor.clearFocus()
        with(multiplyVideoFactor.text.toString()) {
            if (isNotEmpty() && TextUtils.isDigitsOnly(this)) {
                // The count cannot go below zero. "5" becomes 4, and "0" stays 0 but is still
                // reported.
                val multiplyVideoFactorValue = (toInt() - 1).coerceAtLeast(0)
                changeListener?.invoke(multiplyVideoFactorValue)
                multiplyVideoFactor.setText(multiplyVideoFactorValue.toString())
            }
        }
    }

    private fun increment(view: View) {
        multiplyVideoFactor.clearFocus()
        with(multiplyVideoFactor.text.toString()) {
            if (isNotEmpty() && TextUtils.isDigitsOnly(this)) {
                // The count is capped at 999, so "999" stays 999 and is reported again.
                val multiplyVideoFactorValue = (toInt() + 1).coerceAtMost(999)
                changeListener?.invoke(multiplyVideoFactorValue)
                multiplyVideoFactor.setText(multiplyVideoFactorValue.toString())
            }
        }
    }

    /** Shows the current value; the listener is not told of it. */
    fun setValue(value: String) {
        multiplyVideoFactor.setText(value)
    }

    fun setChangeListener(changeListener: (Int) -> Unit) {
        this.changeListener = changeListener
    }

    private inner class FocusLossHandler : (Boolean) -> Unit {
        override fun invoke(hasFocus: Boolean) {
            val str = multiplyVideoFactor.text.toString()

            // Typed text is reported only when focus leaves the field, not on each keystroke.
            if (!hasFocus && str.isNotEmpty() && TextUtils.isDigitsOnly(str)) {
                changeListener?.invoke(str.toInt())
            }

            // An empty field is reset to "0" on any focus change, whether focus is gained or lost.
            // No report is made for that reset.
            if (str.isEmpty()) multiplyVideoFactor.setText("0")
        }
    }
}
