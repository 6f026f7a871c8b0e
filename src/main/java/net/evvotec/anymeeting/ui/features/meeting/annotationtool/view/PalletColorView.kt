/*
 * A single palette swatch that inflates its own layout and can show or hide a selection ring.
 */
package net.evvotec.anymeeting.ui.features.meeting.annotationtool.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.necam.mobilemeetings.R

class PalletColorView : ConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.view_pallet_color, this)
    }

    /**
     * GONE rather than INVISIBLE means a hidden ring also gives up its layout space.
     */
    fun setRingVisible(visible: Boolean) {
        findViewById<View>(R.id.ring).visibility = if (visible) VISIBLE else GONE
    }
}
