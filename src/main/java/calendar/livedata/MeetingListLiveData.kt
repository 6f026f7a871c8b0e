/*
 * Caches the latest fetched meeting list and republishes it filtered through the calendar mapper.
 * A new list arrives through setMeetings, while changes to the three filter inputs filter the
 * cached list again. Until a list has been set, input changes emit nothing.
 */
package calendar.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.calendar.CalendarDialogs
import app.meeting.ScheduledMeetingData as ScheduledMeetingApiData
import app.meeting3.ScheduledMeetingData
import user.UserInfo

/**
 * The calendar's meetings as the screen lists them: the last fetched list, filtered again by
 * [CalendarDialogs.filterMeetings] whenever the hosted meeting code, the code of the meeting to
 * leave out (the one just finished) or the user's info changes.
 */
class MeetingListLiveData(
    private val conferenceDataMapper: CalendarDialogs,
    private val hostingMeetingCode: LiveData<String?>,
    private val ignoredMeetingCode: LiveData<String>,
    private val userInfo: LiveData<UserInfo>
) : MediatorLiveData<List<ScheduledMeetingData>>() {

    private var meetings: List<ScheduledMeetingApiData>? = null

    init {
        addSource(hostingMeetingCode) { update() }
        addSource(ignoredMeetingCode) { update() }
        addSource(userInfo) { update() }
    }

    /** Keeps a newly fetched list; may be called off the main thread. */
    fun setMeetings(meetings: List<ScheduledMeetingApiData>) {
        this.meetings = meetings
        // The filtered result is computed here on the caller's thread; only its delivery is posted
        // to the main thread.
        postValue(filter(meetings))
    }

    private fun update() {
        // Null until the first setMeetings, so an input that emits first causes no output.
        meetings?.let { value = filter(it) }
    }

    private fun filter(list: List<ScheduledMeetingApiData>) = conferenceDataMapper.filterMeetings(
        list, userInfo.value, hostingMeetingCode.value, ignoredMeetingCode.value
    )
}
