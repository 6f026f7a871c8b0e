/*
 * Reports whether the video area should show: true when pinned is non-zero or the source list is
 * non-empty. The value is set in init before any source update arrives, and a null list counts as
 * empty.
 */
package app.meeting.video2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class VideoPresenceLiveData(private val pinned: Int, from: LiveData<List<VideoData>>?) : MediatorLiveData<Boolean>() {
    private var hasItems: Boolean = false

    init {
        updateValue()
        from?.also {
            addSource(it) { source -> onSourceChanged(source) }
        }
    }

    internal fun onSourceChanged(source: List<VideoData>?) {
        hasItems = source?.isNotEmpty() == true
        updateValue()
    }

    private fun updateValue() = setValue(pinned != 0 || hasItems)
}
