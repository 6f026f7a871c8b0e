/*
 * Applies one kind of toolbar LiveData value to the fragment's views, with the kind number fixed
 * at construction picking the branch. Each branch casts the emitted value to the type it expects,
 * so pairing a kind with a LiveData of another type throws. Most branches go through requireView,
 * so values must only arrive while the fragment's view exists. Kinds 5 and 6 hand the value to
 * fragment methods instead.
 */
package toolbar

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.Observer

import com.necam.mobilemeetings.R

import app.email.domain.isTablet
import app.email.domain.setVisible

import net.evvotec.anymeeting.ui.features.meeting.annotationtool.view.AnnotationButton
import net.evvotec.anymeeting.ui.features.meeting.toolbar.ToolbarFragment

// kind selects which toolbar LiveData this observer reacts to
class ToolbarObserver constructor(private val fragment: ToolbarFragment, private val kind: Int) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        when (kind) {
            0 -> {
                fragment.requireView().apply {
                    // The cast also smart-casts t to Boolean for the next line, and a null value
                    // throws here.
                    findViewById<View>(R.id.connectingProgress).isVisible = t as Boolean
                    // the talking indicator is shown only on tablets while not connecting
                    findViewById<View>(R.id.toolbarTalkingIndicator).isVisible = !(t || !fragment.isTablet())
                }
            }
            1 -> {
                // A child stays visible only if its id is in the array, since indexOf gives -1 for
                // ids not listed.
                fragment.requireView().findViewById<ViewGroup>(R.id.optionsLayout).children.forEach { it.setVisible((t as IntArray).indexOf(it.id) >= 0) }
            }
            2 -> fragment.requireView().findViewById<ImageView>(R.id.lock).isEnabled = t as Boolean
            3 -> {
                // A null value counts as unlocked.
                fragment.requireView().apply { if ((t as Boolean?) == true) findViewById<ImageView>(R.id.lock).setImageResource(R.drawable.ic_lock) else findViewById<ImageView>(R.id.lock).setImageResource(R.drawable.ic_unlock) }
            }
            // The value is used directly as a drawable resource id.
            4 -> fragment.requireView().findViewById<ImageView>(R.id.gridOptions).setImageResource(t as Int)
            5 -> {
                fragment.onLockStateChanged(t as Boolean)
            }
            6 -> {
                fragment.onAnnotationModeChanged(t as Boolean)
            }
            else -> fragment.requireView().findViewById<AnnotationButton>(R.id.annotationButton).setLoading(t as Boolean)
        }
    }
}
