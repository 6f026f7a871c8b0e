/*
 * Reacts to Boolean LiveData for a sign-up fragment, branching on the kind fixed at construction.
 * For kind 0, a true value completes the sign-up; any other kind toggles the progress view.
 */
package signup

import android.content.Context
import android.view.View
import androidx.lifecycle.Observer
import analytics.Analytics
import app.email.domain.navigateUp
import app.email.domain.showToastResource
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.signup.SignUpFragment

// kind 0 handles the sign-up result, any other kind toggles the progress view
internal class SignUpObserver constructor(val fragment: SignUpFragment, val kind: Int) : Observer<Boolean> {
    override fun onChanged(bool: Boolean) {
        when (this.kind) {
            0 -> {
                if (bool) {
                    Analytics.logEvent("sign_up")
                    // Without a context the toast is skipped, but navigateUp still runs.
                    val context: Context? = this.fragment.getContext()
                    if (context != null) {
                        context.showToastResource(R.string.toast_register_success)
                    }
                    this.fragment.navigateUp()
                }
                return
            }
            else -> {
                // 0 and 8 are View.VISIBLE and View.GONE; the !! throws if the fragment has no
                // view or no progress child.
                this.fragment.getView()?.findViewById<View>(R.id.progress)!!.setVisibility(if (bool) 0 else 8)
                return
            }
        }
    }
}
