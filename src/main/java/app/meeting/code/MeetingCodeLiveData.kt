/*
 * Publishes the active meeting code only while it differs from the most recently finished
 * meeting's code, and null otherwise. Each source stores its latest value in a field, and both
 * recompute through one method, so the output always reflects the pair.
 */
package app.meeting.code

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class MeetingCodeLiveData(activeMeetingCode: LiveData<String?>,
                          recentlyFinishedMeeting: LiveData<String?>
) : MediatorLiveData<String?>() {

    private var activeMeetingCode: String? = null
    private var recentlyFinishedMeeting: String? = null

    init {
        value = null
        addSource(activeMeetingCode, this::onActiveMeetingCodeChanged)
        addSource(recentlyFinishedMeeting, this::onRecentMeetingCodeChanged)
    }

    private fun onActiveMeetingCodeChanged(code: String?) {
        activeMeetingCode = code
        updateMeetingCode()
    }

    private fun onRecentMeetingCodeChanged(code: String?) {
        recentlyFinishedMeeting = code
        updateMeetingCode()
    }

    private fun updateMeetingCode() {
        // Example: active "A" with finished "A" gives null, and active "A" with finished "B" or
        // null gives "A".
        value = if (activeMeetingCode != null && activeMeetingCode != recentlyFinishedMeeting) {
            activeMeetingCode
        } else {
            null
        }
    }
}
