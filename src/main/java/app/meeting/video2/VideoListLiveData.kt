/*
 * Publishes the participant collection as VideoData tiles. Each change passes through
 * distinctUntilChanged2, and every participant is then mapped with mapper.toSessionInfo, dropping
 * nulls. With no source, it posts an empty list instead.
 */
package app.meeting.video2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.model2.VideoData as CallParticipant
import app.meeting.dialogs.MeetingDialogMapper
import app.util.event.distinctUntilChanged2
import app.util.event.map2

class VideoListLiveData(private val mapper: MeetingDialogMapper, data: LiveData<Collection<CallParticipant>>?) :
    MediatorLiveData<List<app.meeting.video2.VideoData>>() {
    init {
        val liveData2 = data?.distinctUntilChanged2()?.map2 { list ->
            list.mapNotNull(mapper::toSessionInfo)
        }?.also { source ->
            addSource(source) { list -> value = list }
        }
        if (liveData2 == null) {
            postValue(emptyList())
        }
    }
}
