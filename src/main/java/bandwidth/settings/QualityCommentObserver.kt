/*
 * Observer that writes each emitted value, cast to a nullable String, into one of two TextViews of
 * the bandwidth fragment's current view, chosen by position and looked up anew on every change.
 */
package bandwidth.settings

import android.widget.TextView
import androidx.lifecycle.Observer
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.bandwidth.BandwidthSettingsFragment

class QualityCommentObserver(
        private val position: Int,
        private val fragment: BandwidthSettingsFragment
): Observer<Any?> {

    // 0 updates the meeting quality comment, any other value the cellular quality comment
    override fun onChanged(t: Any?) {
        when (position) {
            0 -> (fragment.view?.findViewById<TextView>(R.id.meetingQualityComment) as TextView).text = t as String?
            else -> (fragment.view?.findViewById<TextView>(R.id.cellularQualityComment) as TextView).text = t as String?
        }
    }
}
