/*
 * Lets one observer class serve several of EnableHostDialog's LiveData streams. The field code
 * picks how each value is cast and applied: 0 drives the next button's loading state, 1 error
 * visibility, 2 error text, 3 key input enablement, and any other code the dialog state.
 */
package e2ee.dialog

import android.view.View
import androidx.lifecycle.Observer
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.common.widgets.views.ActionButton
import android.widget.EditText
import android.widget.TextView

class FragmentLiveDataObserver(
    private val fragment: EnableHostDialog,
    private val field: Int
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (field) {
            0 -> {
                // A null value or a missing view throws here, because these casts are non-null.
                val isLoading = value as Boolean
                (fragment.view?.findViewById<View>(R.id.btnNext) as ActionButton).setLoading(isLoading)
                (fragment.view?.findViewById<View>(R.id.btnNext) as ActionButton).setActionEnabled(!isLoading)
            }
            1 -> fragment.onErrorVisibilityChanged(value as Boolean)
            2 -> (fragment.view?.findViewById<View>(R.id.keyInputError) as TextView).text = value as String?
            3 -> {
                // Unlike the other branches, this one does nothing if the view or input field is
                // absent.
                val enabled = value as Boolean
                (fragment.view?.findViewById<View>(R.id.keyInputEditText) as EditText?)?.isEnabled = enabled
            }
            else -> fragment.onStateChanged(value as EnableHostState)
        }
    }
}
