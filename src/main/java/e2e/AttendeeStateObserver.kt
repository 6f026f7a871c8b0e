/*
 * Applies one Boolean LiveData value to the end-to-end attendee fragment's views, with kind
 * choosing the target: the submit button, the key error label, or the key input field.
 */
package e2e

import android.view.View
import android.widget.EditText
import androidx.lifecycle.Observer
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.common.widgets.views.ActionButton
import net.evvotec.anymeeting.ui.features.meeting.e2e.attendee.EndToEndAttendeeFragment

class AttendeeStateObserver(
    val fragment: EndToEndAttendeeFragment,
    val kind: Int,
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                // A null or non-Boolean value makes this cast throw, and so do the casts in the
                // other branches. A missing fragment view also throws at the cast to ActionButton.
                val isLoading = value as Boolean
                (fragment.view?.findViewById<View>(R.id.submitBtn) as ActionButton)
                    .setLoading(isLoading)
                (fragment.view?.findViewById<View>(R.id.submitBtn) as ActionButton)
                    .setActionEnabled(!isLoading)
            }

            1 -> {
                val visible = value as Boolean
                // The !! throws if the view or the label is absent. GONE hides the label without
                // keeping its layout space.
                val inputKeyError = fragment.view?.findViewById<View>(R.id.inputKeyError)!!
                inputKeyError.visibility = if (visible) View.VISIBLE else View.GONE
            }

            else -> {
                // Every kind other than 0 and 1 lands here, and a missing view is skipped through
                // the safe calls.
                val enabled = value as Boolean
                fragment.view
                    ?.findViewById<EditText>(R.id.keyInputEditText)
                    ?.setEnabled(enabled)
            }
        }
    }
}
