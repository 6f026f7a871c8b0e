/*
 * Applies one LiveData value to the fragment's views. The type number given at construction
 * decides how the untyped value is cast and where it goes: 0 sets the title, 1 the host name, 2
 * the grid visibility, 3 the adapter's data, and any other number the adapter's fullscreen flag.
 */
package app.meeting.video

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import app.meeting.video2.VideoData
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.video.view.VideoContainerLayout

class MeetingVideoObserver(
    private val fragment: MeetingVideoFragment,
    private val type: Int,
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                val title = value as String?
                fragment.view?.findViewById<TextView>(R.id.meetingTitle)!!.text = title
            }
            1 -> {
                val hostName = value as String?
                fragment.view?.findViewById<TextView>(R.id.hostDisplayName)!!.text =
                    hostName?.let { fragment.getString(R.string.meeting_host_name, hostName) }
            }
            2 -> {
                val isVisible = value as Boolean
                // false uses GONE, so the hidden container takes no layout space.
                fragment.view?.findViewById<VideoContainerLayout>(R.id.videoViewLayout)?.visibility =
                    if (isVisible) View.VISIBLE else View.GONE
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val videos = value as List<VideoData>
                fragment.view?.findViewById<VideoContainerLayout>(R.id.videoViewLayout)?.getAdapter()
                    ?.setData(videos)
            }
            else -> {
                val isFullscreen = value as Boolean
                fragment.view?.findViewById<VideoContainerLayout>(R.id.videoViewLayout)?.getAdapter()
                    ?.isFullscreen = isFullscreen
            }
        }
    }
}
