/*
 * A MediatorLiveData that combines two sources: each change pairs the new value with the other
 * source's current value.
 */
package app.util.observer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.call.model.ConnectionInfo
import app.meeting.model2.VideoData
import audio.ParticipantMapper
import model.Attendee

/**
 * One video connection joined with the attendee list: re-mapped whenever either changes, so the
 * name and avatar follow attendee updates.
 */
class ParticipantsHolder(
    private val videoData: LiveData<ConnectionInfo?>,
    private val attendeeList: LiveData<Collection<Attendee>>,
    private val mapper: ParticipantMapper
) : MediatorLiveData<VideoData>() {

    init {
        // attendeeList.value can be null before that source first emits, and it is passed on as it
        // is.
        addSource(videoData) { value = mapper.mapParticipant(it, attendeeList.value) }
        // Likewise, videoData.value may be null here, as its ConnectionInfo? type allows.
        addSource(attendeeList) { value = mapper.mapParticipant(videoData.value, it) }
    }
}
