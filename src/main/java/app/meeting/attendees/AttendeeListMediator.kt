/*
 * Keeps a sorted list of attendee items for display, rebuilt whenever either the attendee
 * collection or the screen-share data changes, with the current sharer's id passed to the mapper
 * for each attendee.
 */
package app.meeting.attendees

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.attendee.AttendeeItem
import app.meeting.dialogs.ItemComparator
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.model2.VideoData
import model.Attendee

internal class AttendeeListMediator(
    private val mapper: MeetingDialogMapper,
    private val list: LiveData<Collection<Attendee>>,
    private val screenShareData: LiveData<VideoData?>,
) : MediatorLiveData<List<AttendeeItem>>() {
    init {
        addSource(screenShareData) { rebuild() }
        addSource(list) { rebuild() }
    }

    /**
     * A null attendee collection gives an empty list, and attendees for which the mapper returns
     * null are dropped.
     */
    private fun rebuild() {
        value =
            list.value?.mapNotNull {
                mapper.participantItem(
                    it,
                    screenShareData.value?.attendeeId?.toString(),
                )
            }?.sortedWith(ItemComparator)
                .orEmpty()
    }
}
