package e2ee.dialog

import android.view.View
import app.email.domain.fadeIn
import com.necam.mobilemeetings.R

// Reveals the success description once the previous text has faded out.
internal class ShowDescSuccessAction(private val fragment: EnableHostDialog) : (Boolean) -> Unit {
    /**
     * The argument is ignored, so the success text appears even if the fade was cut short.
     */
    override fun invoke(finished: Boolean) {
        // This throws if the fragment view is gone when the fade ends.
        fragment.view?.findViewById<View>(R.id.descSuccess)!!.visibility = View.VISIBLE
        fragment.view?.findViewById<View>(R.id.descSuccess)!!.fadeIn(200L)
    }
}
