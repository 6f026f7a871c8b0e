/*
 * Publishes a title string that the mapper derives from the latest calendar status and a
 * force-refresh flag. A status emission or a setForceRefresh call stores the new input and re-runs
 * the mapping, so the title reflects both current values.
 */
package app.ui.viewmodel

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.domain.calendar.UserCalendarStatus
import app.meeting.dialogs.UiCalendarDataMapper

class CalendarTitleLiveData(
    private val mapper: UiCalendarDataMapper,
    statusLiveData: MutableLiveData<UserCalendarStatus>
) : MediatorLiveData<String>() {

    private var status = statusLiveData.value
    private var forceRefresh: Boolean = false

    init {
        // Sets a title from the status read at construction, so a value exists before the source
        // first emits.
        update()
        addSource(statusLiveData) {
            onStatusChanged(it)
        }
    }

    internal fun onStatusChanged(status: UserCalendarStatus?) {
        this.status = status
        update()
    }

    fun setForceRefresh(forceRefresh: Boolean) {
        this.forceRefresh = forceRefresh
        update()
    }

    private fun update() {
        value = mapper.toCalendarTitle(status, forceRefresh)
    }
}
