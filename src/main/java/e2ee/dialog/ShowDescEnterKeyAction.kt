package e2ee.dialog

import android.view.View
import app.email.domain.fadeIn
import com.necam.mobilemeetings.R

// Reveals the "enter key" description once the previous text has faded out.
internal class ShowDescEnterKeyAction(private val fragment: EnableHostDialog) : (Boolean) -> Unit {
    /**
     * The argument is ignored, so the text is shown even if the fade was cut short.
     */
    override fun invoke(finished: Boolean) {
        // This throws if the fragment view is gone when the fade ends.
        fragment.view?.findViewById<View>(R.id.descEnterKey)!!.visibility = View.VISIBLE
        fragment.view?.findViewById<View>(R.id.descEnterKey)!!.fadeIn(200L)
    }
}
