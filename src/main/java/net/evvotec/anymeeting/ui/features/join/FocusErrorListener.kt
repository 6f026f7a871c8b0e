/*
 * Moves focus to the view whose id an error event names: an EditText takes focus directly, while
 * any other view is scrolled into sight inside the fragment's scrollview; unknown ids are ignored.
 */
package net.evvotec.anymeeting.ui.features.join

import android.view.View
import android.widget.EditText
import kotlinx.android.synthetic.main.fragment_join_meeting.*

class FocusErrorListener(private val view: View, private val fragment: JoinMeetingFragment) : (Int) -> Unit {
    override fun invoke(resId: Int) {
        val control = view.findViewById<View>(resId)
        if (control != null) {
            if (control is EditText) fragment.run { control.requestFocus() } else fragment.scrollview.requestChildFocus(control, control)
        }
    }
}
