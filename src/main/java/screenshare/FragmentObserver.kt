/*
 * ScreenShareFragment registers six instances of this observer, and the int passed at construction
 * picks the view update that onChanged performs. Each branch casts value without a check, so a
 * stream must emit the type its branch expects. A null cast to Boolean throws. Views are looked up
 * through requireView on every change, so updates must arrive only while the fragment has a view.
 */
package screenshare

import android.view.View
import androidx.core.view.isGone
import androidx.lifecycle.Observer
import app.meeting.video2.VideoData
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.screensharein.view.DrawingView
import net.evvotec.anymeeting.ui.features.meeting.video.view.VideoViewImpl

// Routes LiveData updates to the fragment's views, selected by the observer type.
class FragmentObserver(private val owner: ScreenShareFragment, private val type: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                owner.handleSharingChanged(value as Boolean)
            }
            1 -> {
                // False clears the drawing; true leaves it untouched.
                if ((value as Boolean).not()) {
                    owner.requireView().findViewById<DrawingView>(R.id.drawingView).clear()
                }
            }
            2 -> {
                owner.requireView().findViewById<DrawingView>(R.id.drawingView).setStrokeColor(value as Int)
            }
            3 -> {
                owner.requireView().findViewById<DrawingView>(R.id.drawingView).setDrawingEnabled(value as Boolean)
            }
            4 -> {
                owner.requireView().findViewById<VideoViewImpl>(R.id.videoView).bind(value as VideoData?, false)
            }
            else -> {
                // Every type other than 0 to 4 lands here; true shows the progress view and false
                // hides it.
                owner.requireView().findViewById<View>(R.id.progress).isGone = !(value as Boolean)
            }
        }
    }
}
