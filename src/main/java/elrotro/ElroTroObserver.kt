/*
 * Applies LiveData values to views of an ElroTroFragment. caseIndex is fixed at construction and
 * decides which view this instance updates and what type the value is cast to. Each onChanged call
 * looks views up through fragment.view!!, so it must run only while the fragment has a view. A
 * value of the wrong type for the case fails the cast.
 */
package elrotro

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import app.email.domain.fadeIn
import app.meeting.video2.VideoData
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.video.view.VideoViewImpl
import net.evvotec.anymeeting.ui.features.meeting.videoout.ElroTroFragment
import net.evvotec.anymeeting.ui.features.meeting.videoout.view.DraggableViewContainer

// One observer type for the fragment; caseIndex selects which view update it performs.
class ElroTroObserver(
    private val fragment: ElroTroFragment,
    private val caseIndex: Int
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (caseIndex) {
            0 -> {
                val state = value as Boolean
                val container = fragment.view!!.findViewById<View>(R.id.videoOutContainer)
                container.visibility = if (state) View.VISIBLE else View.GONE
            }
            1 -> {
                val hasNoVideo = value as Boolean
                val preview = fragment.view!!.findViewById<View>(R.id.card)
                // A true value hides the card with INVISIBLE, which keeps its space in the layout,
                // instead of GONE.
                preview.visibility = if (hasNoVideo) View.INVISIBLE else View.VISIBLE
            }
            2 -> {
                val blurBackground = value as Boolean
                val videoView = fragment.view!!.findViewById<VideoViewImpl>(R.id.videoView)
                videoView.setMirror(blurBackground)
            }
            3 -> {
                val loading = value as Boolean
                val progress = fragment.view!!.findViewById<View>(R.id.progress)
                progress.visibility = if (loading) View.VISIBLE else View.GONE
            }
            4 -> {
                // This is the only case that accepts null: the video view is bound with the value,
                // and a null value also collapses the draggable container.
                val videoData = value as VideoData?
                val container = fragment.view!!
                container.findViewById<VideoViewImpl>(R.id.videoView).bind(videoData, true)
                if (videoData == null) {
                    container.findViewById<DraggableViewContainer>(R.id.videoOutContainer).setExpanded(false)
                }
            }
            5 -> {
                val isEnlarged = value as Boolean
                val container = fragment.view!!

                // Both controls are hidden first so that only the one matching isEnlarged fades
                // back in over 250 ms. For example, true expands the container and fades in the
                // enlarged buttons panel, while the enlarge button stays gone.
                container.findViewById<View>(R.id.enlarge).visibility = View.GONE
                container.findViewById<View>(R.id.enlargedButtonsPanel).visibility = View.GONE

                container.findViewById<DraggableViewContainer>(R.id.videoOutContainer).setExpanded(isEnlarged)
                if (isEnlarged) {
                    container.findViewById<View>(R.id.enlargedButtonsPanel).fadeIn(duration = 250)
                } else {
                    container.findViewById<View>(R.id.enlarge).fadeIn(duration = 250)
                }
            }
            6 -> {
                val state = value as Boolean
                val panel = fragment.view!!.findViewById<LinearLayout>(R.id.backgroundBlur)
                panel.isSelected = state
            }
            else -> {
                val manualExpanded = value as Boolean
                val container = fragment.view!!.findViewById<DraggableViewContainer>(R.id.videoOutContainer)
                container.setStickyMargins(manualExpanded)
            }
        }
    }
}
